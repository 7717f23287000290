/*
 * Gson shape of an error types reply: "err" holds the error text and "res" the list of error
 * types; Gson leaves either null when the key is absent.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.models.ErrorType;

import java.util.List;

public class ErrorTypesResponse
{
    @SerializedName("err")
    private String error;

    @SerializedName("res")
    private List<ErrorType> errorTypes;

    public String getError() {
        return error;
    }

    public List<ErrorType> getErrorTypes() {
        return errorTypes;
    }
}
