/*
 * Holds the login reply as parsed by Gson: an error text under err, the session id under ses, and
 * the user's role, rights and real name, all as strings. Fields missing from the JSON stay null.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import com.google.gson.annotations.SerializedName;

public class LoginResponse
{
    /**
     * SerializedName binds each JSON key to its field, so renaming a field does not change
     * parsing.
     */
    @SerializedName("err")
    private String error;

    @SerializedName("ses")
    private String sessionID;

    @SerializedName("role")
    private String userRole;

    @SerializedName("rights")
    private String userRights;

    @SerializedName("user_real_name")
    private String userRealName;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserRights() {
        return userRights;
    }

    public void setUserRights(String userRights) {
        this.userRights = userRights;
    }

    public String getUserRealName() {
        return userRealName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
    }


}
