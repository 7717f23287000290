/*
 * Gson shape of the reply to a sent chat message: "err" holds the error text, and "res" holds the
 * new message's ID as a string.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;

public class SendChatMessageResponse
{
    @SerializedName("err")
    private String error;

    @SerializedName("res")
    private String messageID;

    public String getError() {
        return error;
    }

    public String getMessageID() {
        return messageID;
    }
}
