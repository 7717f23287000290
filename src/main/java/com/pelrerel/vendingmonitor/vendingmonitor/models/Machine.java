/*
 * One machine, parsed by Gson from "id", "num" and "name" or built directly, whose toString gives
 * its label in the machines filter.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import com.google.gson.annotations.SerializedName;

public class Machine {

    @SerializedName("id")
    private int id;

    @SerializedName("num")
    private String num;

    @SerializedName("name")
    private String name;

    public Machine(int id, String num, String name) {
        this.id = id;
        this.num = num;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    // text of the machines filter
    @Override
    public String toString() {
        // A number of "12" with the name "Lobby" gives "12 - Lobby"; an empty number shows the
        // name alone.
        return num.isEmpty() ? name : num + " - " + name;
    }
}
