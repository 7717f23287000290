/*
 * Carries four integer values, clock, door, signal and power, that Gson fills from JSON keys with
 * the same names; it has plain getters and setters and no logic.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import com.google.gson.annotations.SerializedName;

public class Notif {

    @SerializedName("clock")
    int clock;

    @SerializedName("door")
    int door;

    @SerializedName("signal")
    int signal;

    @SerializedName("power")
    int power;

    /**
     * The four arguments share one type and are taken in the order clock, door, signal, power, so
     * swapping two of them still compiles.
     */
    public Notif(int clock, int door, int signal, int power) {
        this.clock = clock;
        this.door = door;
        this.signal = signal;
        this.power = power;
    }

    public int getClock() {
        return clock;
    }

    public void setClock(int clock) {
        this.clock = clock;
    }

    public int getDoor() {
        return door;
    }

    public void setDoor(int door) {
        this.door = door;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }
}
