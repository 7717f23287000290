/*
 * Handles incoming Firebase data messages and turns them into local broadcasts or system
 * notifications. If no session ID is stored, it asks the server to delete this device's current
 * token and drops the message. Otherwise it dispatches on the payload's "type" value, compared
 * without regard to case. For "error" and "qty" it sends an extra-less local broadcast while the
 * app is in the foreground, and it always posts a notification. For "chat" it does one or the
 * other: in the foreground it broadcasts the message fields for the open chat screen, and in the
 * background it posts a notification.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.firebase;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.CommandResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.Config;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.NotificationUtils;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class VendingFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "onMessageReceived: " + data.toString());

        // The default "not_logged" marks a missing session here, while the token service uses ""
        // for the same key.
        String sessionID = MyPreferenceManager.getPrefManager(getApplicationContext()).getString("SessionID", "not_logged");

        //Если пользователь не вошел в систему, удаляем токен
        if (sessionID.equals("not_logged")) {

            String current_token = FirebaseInstanceId.getInstance().getToken();
            Log.e("onMessageReceived", "Message received but user is not logged! Deleting unused token: " + current_token);

            //Удаление старого токена на сервере
            try {
                // This blocking delete is only logged. The method returns on the next step
                // whatever the outcome, so a message received while logged out is never shown.
                Call<CommandResponse> ret_delToken = ApiClient.getApiService().delToken(current_token, "deltoken");
                Response<CommandResponse> response = ret_delToken.execute();
                String responce_deltoken = response.isSuccessful() ? response.body().getError() : String.valueOf(response.code());
                Log.e("onMessageReceived", "delToken response: " + responce_deltoken);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        // An empty data map does nothing. A "type" other than the three handled values also falls
        // through without a broadcast or a notification.
        if (data.size() > 0) {
            if (data.get("type").equalsIgnoreCase("error")) {
                if(!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                    // The broadcast carries no extras, so a receiver can only react by refreshing,
                    // as ChatFragment does with its options menu.
                    Intent pushNotification = new Intent(Config.PUSH_NOTIFICATION_ERROR);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                }

                // The notification is posted in the foreground too, after the broadcast.
                NotificationUtils.sendErrorNotification(data, getApplicationContext());
            }
            else if (data.get("type").equalsIgnoreCase("qty")) {
                if(!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                    Intent pushNotification = new Intent(Config.PUSH_NOTIFICATION_QTY);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                }

                NotificationUtils.sendQtysNotification(data, getApplicationContext());
            }
            else if(data.get("type").equalsIgnoreCase("chat")){
                if(!NotificationUtils.isAppIsInBackground(getApplicationContext())){
                    Intent pushNotification = new Intent(Config.PUSH_NOTIFICATION_CHAT);
                    // The extras reuse the payload's own keys. ChatFragment's receiver builds a
                    // ChatMessage straight from this Bundle and parses "id" as the row ID.
                    pushNotification.putExtra("author", data.get("author"));
                    pushNotification.putExtra("msg", data.get("msg"));
                    pushNotification.putExtra("ts", data.get("ts"));
                    pushNotification.putExtra("id", data.get("id"));
                    pushNotification.putExtra("color",data.get("color"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                }
                else {
                    // In the background nothing is broadcast, so the chat screen picks these
                    // messages up on its next load.
                    NotificationUtils.sendChatNotification(data, getApplicationContext());
                }
            }


        }

    }
}
