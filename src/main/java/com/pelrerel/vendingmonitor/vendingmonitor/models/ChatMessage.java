/*
 * One chat message, filled either by Gson from the JSON keys in the annotations or from a push's
 * extras Bundle under the same keys. The timestamp is stored as raw text and formatted through
 * MainFunctions each time getDateTime is called.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

public class ChatMessage {

    @SerializedName("id")
    private String rowID;

    @SerializedName("author")
    private String author;

    @SerializedName("msg")
    private String msg;

    @SerializedName("ts")
    private String dateTime;

    @SerializedName("color")
    private String color;

    // from the extras of a chat push
    public ChatMessage(Bundle b) {
        // Bundle.getString returns null for a missing key, so a push without one of these keys
        // leaves that field null.
        this.rowID = b.getString("id");
        this.author = b.getString("author");
        this.msg = b.getString("msg");
        this.dateTime = b.getString("ts");
        this.color = b.getString("color");
    }

    public String getRowID() {
        return rowID;
    }

    public String getAuthor() {
        return author;
    }

    public String getDateTime() {
        // The raw "ts" text is converted on every call, not cached.
        return MainFunctions.convertStrToDate(dateTime);
    }

    public String getMsg() {
        return msg;
    }
}
