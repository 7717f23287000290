/*
 * Pairs an error id with a raw name for list display, where toString returns that name translated
 * through MainFunctions.getErrorMsgTranslated.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import android.content.Context;

import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

public class ErrorType {
    private int id;
    private String name;

    /**
     * Static, and set only by the first instance constructed; every ErrorType translates with that
     * first context.
     */
    private static Context context;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ErrorType(int id, String name, Context ctx) {
        this.id = id;
        this.name = name;
        if (context == null){ context = ctx; }
    }

    @Override
    public String toString() {
        return MainFunctions.getErrorMsgTranslated(name, context);
    }
}
