/*
 * Gson shape of a machines reply: "err" holds the error text and "res" the list of machines; Gson
 * leaves either null when the key is absent.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Machine;

import java.util.List;

public class MachinesResponse
{
    @SerializedName("err")
    private String error;

    @SerializedName("res")
    private List<Machine> machines;

    public String getError() {
        return error;
    }

    public List<Machine> getMachines() {
        return machines;
    }
}
