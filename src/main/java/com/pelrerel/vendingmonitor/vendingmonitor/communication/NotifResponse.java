/*
 * Gson target for the notification reply: err holds an error text and res holds one Notif object,
 * and absent keys leave the fields null.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Notif;

public class NotifResponse
{
    @SerializedName("err")
    private String error;

    /**
     * res is read as a single object here, not as a list.
     */
    @SerializedName("res")
    private Notif notif;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Notif getNotif() {
        return notif;
    }

    public void setNotif(Notif notif) {
        this.notif = notif;
    }
}
