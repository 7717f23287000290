/*
 * Gson target for the quantities reply: err holds an error text and res holds a list of QtyRow.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;
import com.pelrerel.vendingmonitor.vendingmonitor.models.QtyRow;

import java.util.List;

public class QtysResponse
{
    @SerializedName("err")
    private String error;

    /**
     * The field name starts with a capital letter, but SerializedName still binds it to res; it is
     * null when res is absent.
     */
    @SerializedName("res")
    private List<QtyRow> QtyRows;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<QtyRow> getQtyRows() {
        return QtyRows;
    }

    public void setQtyRows(List<QtyRow> qtyRows) {
        QtyRows = qtyRows;
    }
}
