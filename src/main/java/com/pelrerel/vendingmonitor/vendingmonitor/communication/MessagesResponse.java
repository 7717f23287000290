/*
 * Gson shape of a messages reply: "err" holds the error text and "res" the list of messages; Gson
 * leaves either null when the key is absent.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Message;

import java.util.List;

public class MessagesResponse
{
    @SerializedName("err")
    private String error;

    @SerializedName("res")
    private List<Message> messages;

    public String getError() {
        return error;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
