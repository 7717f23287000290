/*
 * Holds one machine error event from the server. It can be filled by Gson through the
 * SerializedName keys or from a JSONObject, and is passed between components as a Parcelable. All
 * ten fields are strings. getTime and getAccepted return values converted by
 * MainFunctions.convertStrToDate, and getImageId maps the error number to an image through
 * MainFunctions.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {

    /**
     * The server key ErrorID is stored in rowID.
     */
    @SerializedName("ErrorID")
    private String rowID;

    @SerializedName("ErrorNum")
    private String errorNum;              // error identifier

    @SerializedName("Qty")
    private String errorQty;

    @SerializedName("MachineName")
    private String machineName;

    @SerializedName("MachineNum")
    private String machineNum;           // to which machine it belongs

    @SerializedName("Time")
    private String time;

    @SerializedName("Status")
    private String status;

    @SerializedName("AcceptTime")
    private String accepted;

    @SerializedName("canAccept")
    private String canAccept;

    @SerializedName("canRefresh")
    private String canRefresh;


    /**
     * Reads the ten fields at the same indexes writeToParcel uses. readStringArray needs the array
     * length to equal the written length of 10, so adding a field means changing this size, the
     * index list and the writer together.
     */
    public Message(Parcel in) {
        String[] data = new String[10];
        in.readStringArray(data);
        this.rowID = data[0];
        this.errorNum = data[1];
        this.errorQty = data[2];
        this.machineName = data[3];
        this.machineNum = data[4];
        this.time = data[5];
        this.status = data[6];
        this.accepted = data[7];
        this.canAccept = data[8];
        this.canRefresh = data[9];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The position of each field in this array fixes the index the Parcel constructor reads it
        // from.
        dest.writeStringArray(new String[]{this.rowID, this.errorNum, this.errorQty, this.machineName, this.machineNum, this.time, this.status, this.accepted, this.canAccept, this.canRefresh});
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Required by Parcelable; rebuilds each message through the Parcel constructor.
     */
    public static final Creator CREATOR =
            new Creator() {

                @Override
                public Message createFromParcel(Parcel source) {
                    return new Message(source);
                }

                @Override
                public Message[] newArray(int size) {
                    return new Message[size];
                }
            };


    /**
     * getString throws for a missing key, and the exception is caught and printed. The field that
     * failed and every field after it stay null, while earlier ones keep their values; numeric
     * JSON values arrive in their string form.
     */
    public Message(JSONObject jo){
        try {
            rowID = jo.getString("ErrorID");
            errorNum = jo.getString("ErrorNum");
            errorQty = jo.getString("Qty");
            machineName = jo.getString("MachineName");
            machineNum = jo.getString("MachineNum");
            time = jo.getString("Time");
            status = jo.getString("Status");
            accepted = jo.getString("AcceptTime");
            canAccept = jo.getString("canAccept");
            canRefresh = jo.getString("canRefresh");
        } catch(JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        return "Message{" +
                "rowID='" + rowID + '\'' +
                ", errorNum='" + errorNum + '\'' +
                ", errorQty='" + errorQty + '\'' +
                ", machineName='" + machineName + '\'' +
                ", machineNum='" + machineNum + '\'' +
                ", time='" + time + '\'' +
                ", status='" + status + '\'' +
                ", accepted='" + accepted + '\'' +
                ", canAccept='" + canAccept + '\'' +
                ", canRefresh='" + canRefresh + '\'' +
                '}';
    }

    public void setRowID(String rowID) { this.rowID = rowID; }

    public void setErrorNum(String errorNum) {this.errorNum = errorNum;}

    public void setErrorQty(String errorQty) {this.errorQty = errorQty;}

    public void setMachineName(String machineName) {this.machineName = machineName;}

    public void setMachineNum(String machineNum) { this.machineNum = machineNum; }

    public void setTime(String time) { this.time = time; }

    public void setStatus(String status) {this.status = status;}

    public void setAccepted(String accepted) {this.accepted = accepted;}

    public void setCanAccept(String canAccept) {this.canAccept = canAccept;}

    public void setCanRefresh(String canRefresh) {this.canRefresh = canRefresh;}

    public String getStatus(){ return status; }

    public String getRowID() {
        return rowID;
    }

    /**
     * The image is chosen from the error number alone.
     */
    public int getImageId() {
        return MainFunctions.getImageId(errorNum);
    }

    public String getErrorNum() {
        return errorNum;
    }

    /**
     * Returns the converted display form; neither the time nor the accept time has a getter that
     * returns the raw server value.
     */
    public String getTime() {
        return MainFunctions.convertStrToDate(time);
    }

    public String getAccepted() {
        return MainFunctions.convertStrToDate(accepted);
    }

    public String getMachineName() {
        return machineName;
    }

    public String getMachineNum() {
        return machineNum;
    }

    public String getErrorQty() { return errorQty; }

    public String getCanRefresh() { return canRefresh;  }

    public String getCanAccept() { return canAccept; }


}
