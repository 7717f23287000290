/*
 * Registers and unregisters this device's push token with the server through ApiClient, and
 * records the result in MyPreferenceManager. Both methods return at once, and the preferences
 * change only when the server answers with code "0". addToken sets "PushNotificationTokenSent" to
 * true and deleteToken sets it to false, so the flag follows the last call the server confirmed.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.models;

import android.content.Context;
import android.util.Log;

import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.CommandResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirebaseMessages {

    /**
     * On success, stores the token and sets the sent flag. "err_login" is ignored silently, and
     * any other code is shown with showError. A non-2xx response does nothing, and a network
     * failure is only logged; in both cases the preferences are left untouched.
     */
    public static void addToken(final String token, final Context ctx) {
        ApiClient.addToken(token, ctx,
            new Callback<CommandResponse>() {
                @Override
                public void onResponse(Call<CommandResponse> call, Response<CommandResponse> response) {
                    if (response.isSuccessful()) {
                        Log.d("addToken", "Response: " +response.body().getError());
                        switch (response.body().getError()) {
                            case "0":
                                // The stored token lets later code know which value the server
                                // holds.
                                MyPreferenceManager.getPrefManager(ctx).setString("PushNotificationToken", token);
                                MyPreferenceManager.getPrefManager(ctx).setBoolean("PushNotificationTokenSent", true);
                                break;
                            case "err_login":
                                // login errors are ignored here
                                break;
                            default:
                                MainFunctions.showError(response.body().getError(), ctx);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommandResponse> call, Throwable t) {
                    Log.e("addToken", t.toString());
                    t.printStackTrace();
                }
            }
        );
    }

    /**
     * On success, clears only the sent flag and leaves the stored token string in preferences;
     * error handling follows the same pattern as addToken.
     */
    public static void deleteToken(final String token, final Context ctx) {
        ApiClient.delToken(token, ctx,
                new Callback<CommandResponse>() {
                    @Override
                    public void onResponse(Call<CommandResponse> call, Response<CommandResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d("delToken", "Response: " +response.body().getError());
                            switch (response.body().getError()) {
                                case "0":
                                    MyPreferenceManager.getPrefManager(ctx).setBoolean("PushNotificationTokenSent", false);
                                    break;
                                case "err_login":
                                    // login errors are ignored here
                                    break;
                                default:
                                    MainFunctions.showError(response.body().getError(), ctx);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommandResponse> call, Throwable t) {
                        Log.e("delToken", t.toString());
                        t.printStackTrace();
                    }
                }
        );
    }
}
