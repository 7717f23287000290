/*
 * Gson shape of a chat messages reply: "err" holds the error text and "res" the message list; Gson
 * leaves either null when the reply lacks that key.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.models.ChatMessage;

import java.util.List;

public class ChatMessagesResponse
{
    @SerializedName("err")
    private String error;

    @SerializedName("res")
    private List<ChatMessage> messages;

    public String getError() {
        return error;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }
}
