/*
 * Declares each server operation as a form-encoded POST to the single apiv1 path under the base
 * URL. The m field names the operation and ses carries the session id; login and delToken send no
 * ses. Each method returns a Retrofit Call that ApiClient enqueues, and Gson turns the JSON body
 * into the matching response class.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface
{
    //Login methods
    @FormUrlEncoded
    @POST("apiv1")
    Call<LoginResponse>login(@Field("u") String username, @Field("p") String password, @Field("m") String what);

    /**
     * Needs a session, even though it sits with the login method.
     */
    @FormUrlEncoded
    @POST("apiv1")
    Call<ErrorTypesResponse> getErrorTypes(@Field("m") String what, @Field("ses") String session);

    //Messages
    @FormUrlEncoded
    @POST("apiv1")
    Call<MessagesResponse> getMessages(@Field("status") int status, @Field("error") int error, @Field("machine") int machine, @Field("from") String from, @Field("to") String to, @Field("m") String what, @Field("ses") String session);

    //Chat methods
    @FormUrlEncoded
    @POST("apiv1")
    Call<ChatMessagesResponse> getChatMessages(@Field("lastID") int lastID, @Field("m") String what, @Field("ses") String session);

    /**
     * The message text goes under msg.
     */
    @FormUrlEncoded
    @POST("apiv1")
    Call<SendChatMessageResponse> sendChatMessage(@Field("msg") String message, @Field("m") String what, @Field("ses") String session);

    @FormUrlEncoded
    @POST("apiv1")
    Call<CommandResponse> refreshMessage(@Field("id") int id, @Field("m") String what, @Field("ses") String session);

    @FormUrlEncoded
    @POST("apiv1")
    Call<CommandResponse> acceptMessage(@Field("id") int id, @Field("m") String what, @Field("ses") String session);

    @FormUrlEncoded
    @POST("apiv1")
    Call<CommandResponse>addPayment(@Field("incasoSum") String money, @Field("machineID") String idMachine, @Field("m") String what, @Field("ses") String session);

    @FormUrlEncoded
    @POST("apiv1")
    Call<CommandResponse>addToken(@Field("token") String token, @Field("m") String what,  @Field("ses") String session);

    /**
     * The token is the only data sent besides the operation name.
     */
    @FormUrlEncoded
    @POST("apiv1")
    Call<CommandResponse>delToken(@Field("token") String token, @Field("m") String what);

    @FormUrlEncoded
    @POST("apiv1")
    Call<MachinesResponse>getMachines(@Field("m") String what, @Field("ses") String session);

    @FormUrlEncoded
    @POST("apiv1")
    Call<NotifResponse>getNotif(@Field("m") String what, @Field("ses") String session);

    //Qtys methods
    @FormUrlEncoded
    @POST("apiv1")
    Call<QtysResponse> getQtys(@Field("m") String what, @Field("ses") String session);
}
