/*
 * Re-registers this device's Firebase push token with the backend when Firebase reports a token
 * refresh. onTokenRefresh reads the new token and hands it to sendRegistrationToServer, which acts
 * only if preferences say a token was sent before and a session ID is stored. In that case it
 * first deletes the previously stored token on the server and then adds the new one, using two
 * blocking Retrofit calls in that order. The preference keys "PushNotificationTokenSent" and
 * "PushNotificationToken" are the state shared with the rest of the app, and each is updated only
 * when the server answers "0". sendNotification builds a local notification whose tap opens
 * MainActivity.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelrerel.vendingmonitor.vendingmonitor.MainActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.CommandResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class VendingFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {

        String recent_token = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token: " + recent_token);

        // Whether this token reaches the server depends entirely on the preference checks inside
        // sendRegistrationToServer.
        sendRegistrationToServer(recent_token);
    }

    private void sendRegistrationToServer(String token) {
        // With the defaults false and "", a device that never sent a token, or one with no stored
        // session, skips both network calls and its preferences stay unchanged.
        boolean sent = MyPreferenceManager.getPrefManager(getApplicationContext()).getBoolean("PushNotificationTokenSent", false);
        String previous_token = MyPreferenceManager.getPrefManager(getApplicationContext()).getString("PushNotificationToken", "");
        String sessionID = MyPreferenceManager.getPrefManager(getApplicationContext()).getString("SessionID", "");

        //Если токен уже был отправлен на сервер
        if (sent) {
            //Если пользователь вошел в систему
            if (sessionID.length() > 0) {
                // execute() blocks the current thread until the server answers. An IOException
                // from the delete call also skips the add call, so neither preference is changed.
                try {
                    //Удаление старого токена на сервере
                    Log.i("onTokenRefresh", "Delete old token from server: " + previous_token);
                    Call<CommandResponse> ret_delToken = ApiClient.getApiService().delToken(previous_token, "deltoken");
                    Response<CommandResponse> response = ret_delToken.execute();

                    // A non-2xx HTTP status becomes its code as text, e.g. 500 becomes "500",
                    // which can never equal "0". A 2xx body yields the server's error field, where
                    // "0" means success.
                    String responce_deltoken = response.isSuccessful() ? response.body().getError() : String.valueOf(response.code());

                    //Если старый токен удален на сервере присвоить sent = false
                    if (responce_deltoken.equals("0")) {
                        MyPreferenceManager.getPrefManager(getApplicationContext()).setBoolean("PushNotificationTokenSent", false);
                    }
                    Log.i("onTokenRefresh", "delToken response: " + responce_deltoken);
                    //Добавить новый токен на сервере
                    Log.i("onTokenRefresh", "Send new token to server: " + token);
                    // The add call runs whether or not the delete succeeded, and it passes
                    // sessionID with the new token.
                    Call<CommandResponse> ret_addToken = ApiClient.getApiService().addToken(token, "addtoken", sessionID);
                    Response<CommandResponse> response2 = ret_addToken.execute();

                    String response_add_string = response2.isSuccessful() ? response2.body().getError() : String.valueOf(response2.code());

                    //Если новый токен сохранен на сервере присвоить sent = true
                    if (response_add_string.equals("0")) {
                        // Storing the token here is what lets the next refresh delete it as
                        // previous_token.
                        MyPreferenceManager.getPrefManager(getApplicationContext()).setString("PushNotificationToken", token);
                        MyPreferenceManager.getPrefManager(getApplicationContext()).setBoolean("PushNotificationTokenSent", true);
                    }
                    Log.i("onTokenRefresh", "addToken response: " + response_add_string);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * FLAG_CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one, and
     * FLAG_ONE_SHOT lets the PendingIntent fire only once. Because notify uses id 0, each call
     * replaces the notification this method posted before.
     */
    private void sendNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText("GCM token refreshed")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
