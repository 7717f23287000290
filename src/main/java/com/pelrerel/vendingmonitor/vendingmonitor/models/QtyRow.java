/*
 * Represents one machine's row in the quantity list together with its products; the no-argument
 * constructor builds a row named "Totals" instead. Instances come from Gson or a Parcel.
 * clearTotalsProduct and addTotalsProduct let a caller replace the product list in place.
 * getProductsText joins the products into one comma-separated display string that may contain HTML
 * markup from Product.getProductName.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

import java.util.ArrayList;
import java.util.List;

public class QtyRow implements Parcelable {

    @SerializedName("Days")
    private String days;

    @SerializedName("MachineName")
    private String machineName;

    @SerializedName("MachineID")
    private String machineID;

    @SerializedName("MachineNum")
    private String machineNum;

    @SerializedName("PaymentDateTime")
    private String paymentDateTime;

    @SerializedName("products")
    private List<Product> products;

    @SerializedName("Status")
    private String status;

    @SerializedName("Alert")
    private String alert;


    /**
     * Reads in writeToParcel's order, where status and alert come before paymentDateTime, unlike
     * the order in which the fields are declared.
     */
    public QtyRow(Parcel in) {
        this.days = in.readString();
        this.machineName = in.readString();
        this.machineID = in.readString();
        this.machineNum = in.readString();
        this.status = in.readString();
        this.alert = in.readString();
        this.paymentDateTime = in.readString();
        this.products = new ArrayList<Product>();
        // must match writeTypedList in writeToParcel
        in.readTypedList(this.products, Product.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.days);
        dest.writeString(this.machineName);
        dest.writeString(this.machineID);
        dest.writeString(this.machineNum);
        dest.writeString(this.status);
        dest.writeString(this.alert);
        dest.writeString(this.paymentDateTime);
        // writeTypedList writes each Product through its own writeToParcel.
        dest.writeTypedList(products);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator CREATOR =
            new Creator() {

                @Override
                public QtyRow createFromParcel(Parcel source) {
                    return new QtyRow(source);
                }

                @Override
                public QtyRow[] newArray(int size) {
                    return new QtyRow[size];
                }
            };

    /**
     * Builds the totals row: empty days and payment time, the fixed name "Totals", and an empty
     * mutable product list. machineID, machineNum, status and alert stay null.
     */
    public QtyRow() {
        this.days = "";
        this.paymentDateTime = "";
        this.machineName = "Totals";
        this.products = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "QtyRow{" +
                " days='" + days + '\'' +
                ", machineName='" + machineName + '\'' +
                ", machineNum='" + machineNum + '\'' +
                ", paymentDateTime='" + paymentDateTime + '\'' +
                '}';
    }

    public void setDays(String days) { this.days = days; }

    public void setMachineName(String machineName) {this.machineName = machineName;}

    public void setMachineNum(String machineNum) { this.machineNum = machineNum; }

    public void setPaymentDateTime(String paymentDateTime) {this.paymentDateTime = paymentDateTime;}

    public void setProducts(List<Product> products) { this.products = products; }

    /**
     * Returns the value converted by MainFunctions.convertStrToDate, not the raw server string.
     */
    public String getPaymentDateTime() { return MainFunctions.convertStrToDate(paymentDateTime); }

    public String getMachineName() {return machineName;}

    public String getMachineNum() {return machineNum; }

    public String getDays() { return days; }

    public List<Product> getProducts() { return products; }

    /**
     * Both totals methods change the products list in place, so they need a mutable list such as
     * the one the no-argument constructor creates.
     */
    public void addTotalsProduct(Product tp) { products.add(tp); }

    public void clearTotalsProduct() {products.clear();}

    /**
     * Each name goes through getProductName, so names at or over their alert level carry red font
     * markup in the joined text, e.g. "Water, <font color='red'>Cola</font>".
     */
    public String getProductsText() {
        List<String> pn = new ArrayList<>();
        for(int i=0; i< products.size(); i++) {
            pn.add(products.get(i).getProductName());
        }
        return TextUtils.join(", ", pn);
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getMachineID() {
        return machineID;
    }

    public void setMachineID(String machineID) {
        this.machineID = machineID;
    }
}
