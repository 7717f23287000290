/*
 * Gson shape of a reply that carries only the "err" error text, null when absent.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;

public class CommandResponse
{
    @SerializedName("err")
    private String error;

    public String getError() {
        return error;
    }
}
