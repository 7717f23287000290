/*
 * Describes one product's quantities on a machine, received through Gson or a Parcel. Quantities
 * are kept as strings, and the getters return "0" for a missing sold, max or alert value so
 * callers can parse them as floats. getProductName adds HTML colour markup for display, while
 * getClearProductName gives the bare name for copying and totals.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Product implements Parcelable {

    @SerializedName("ProductID")
    int productID;

    @SerializedName("SoldQty")
    String soldQty;

    @SerializedName("ProductName")
    String productName;

    @SerializedName("MaxQty")
    String maxQty;

    @SerializedName("AlertQty")
    String alertQty;

    @SerializedName("MeasureUnitName")
    String measureUnitName;

    public Product(int productID, String soldQty, String productName, String maxQty, String alertQty, String measureUnitName) {
        this.productID = productID;
        this.soldQty = soldQty;
        this.productName = productName;
        this.maxQty = maxQty;
        this.alertQty = alertQty;
        this.measureUnitName = measureUnitName;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    /**
     * Null becomes "0", so summing code can parse the value without a null check.
     */
    public String getSoldQty() {
        return soldQty == null ? "0" : soldQty;
    }

    public void setSoldQty(String soldQty) {
        this.soldQty = soldQty;
    }

    /**
     * Wraps the name in red font markup when an alert level above zero is set and the sold
     * quantity has reached it. Example: alert "8" with sold "8" gives red, and alert "0" never
     * does. The result contains HTML and is joined by QtyRow.getProductsText.
     */
    public String getProductName() {
        String nameExtra;
        if (Float.parseFloat(getAlertQty()) > 0 && Float.parseFloat(getSoldQty()) >= Float.parseFloat(getAlertQty()))
            nameExtra = "<font color='red'>" + productName + "</font>";
        else
            nameExtra = productName;
        return nameExtra;
    }

    public String getClearProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Like the other quantity getters, a null value comes back as "0".
     */
    public String getMaxQty() {
        return maxQty == null ? "0" : maxQty;
    }

    public void setMaxQty(String maxQty) {
        this.maxQty = maxQty;
    }

    public String getAlertQty() {
        return alertQty == null ? "0" : alertQty;
    }

    public void setAlertQty(String alertQty) {
        this.alertQty = alertQty;
    }

    public String getMeasureUnitName() {
        return measureUnitName;
    }

    public void setMeasureUnitName(String measureUnitName) {
        this.measureUnitName = measureUnitName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: ID, sold, name, max, alert,
     * unit.
     */
    public Product(Parcel in) {
        this.productID = in.readInt();
        this.soldQty = in.readString();
        this.productName = in.readString();
        this.maxQty = in.readString();
        this.alertQty = in.readString();
        this.measureUnitName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.productID);
        dest.writeString(this.soldQty);
        dest.writeString(this.productName);
        dest.writeString(this.maxQty);
        dest.writeString(this.alertQty);
        dest.writeString(this.measureUnitName);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator CREATOR =
            new Creator() {

                @Override
                public Product createFromParcel(Parcel source) {
                    return new Product(source);
                }

                @Override
                public Product[] newArray(int size) {
                    return new Product[size];
                }
            };
}
