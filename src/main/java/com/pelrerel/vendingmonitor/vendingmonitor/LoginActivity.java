/*
 * Login screen: it reads a user name and password, hashes the password and sends both through
 * ApiClient.login with a Retrofit callback. A readable HTTP reply is routed by the error code in
 * its body. Code "0" stores the session values in MyPreferenceManager, registers the Firebase
 * token, opens MainActivity and closes this screen. Code "err_auth" shows the login error string,
 * and any other code is shown as received. A failed call shows the no-internet message.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.LoginResponse;
import com.pelrerel.vendingmonitor.vendingmonitor.models.FirebaseMessages;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        // Each press calls login(), so each press sends a request of its own.
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Read before the asynchronous call and kept final so the callback stores exactly the name
        // that was sent.
        final String user = username.getText().toString();
        final String hash;
        try {
            // The same hash is used for the request and is later saved under "password".
            hash = MainFunctions.SHA1(password.getText().toString());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // If hashing throws, the trace is printed and no request is sent, so the screen shows
            // nothing.
            e.printStackTrace();
            return;
        }

        ApiClient.login(user, hash, this, new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Non-2xx replies are reported by code, for example "HTTP 500", and their body is
                // not read.
                if (!response.isSuccessful()) {
                    MainFunctions.showError("HTTP " + response.code(), LoginActivity.this);
                    return;
                }
                LoginResponse login = response.body();
                // The reply carries its outcome as a string code; "0" is the only case that logs
                // the user in.
                switch (login.getError()) {
                    case "0":
                        // These keys are what the other screens and the tests read back, such as
                        // "SessionID" and "ACL".
                        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(LoginActivity.this);
                        myPref.setString("SessionID", login.getSessionID());
                        myPref.setString("user_real_name", login.getUserRealName());
                        myPref.setString("user_role", login.getUserRole());
                        myPref.setString("ACL", login.getUserRights());
                        myPref.setString("username", user);
                        myPref.setString("password", hash);
                        // The token is registered only after every session value above has been
                        // stored.
                        FirebaseMessages.addToken(FirebaseInstanceId.getInstance().getToken(), LoginActivity.this);

                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Finishing removes the login screen, so going back from MainActivity does
                        // not return here.
                        finish();
                        break;
                    case "err_auth":
                        MainFunctions.showError(R.string.error_login, LoginActivity.this);
                        break;
                    default:
                        // An unknown code reaches the user as raw text.
                        MainFunctions.showError(login.getError(), LoginActivity.this);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                t.printStackTrace();
                // Retrofit calls this for network errors and for replies it can't convert, and
                // both are reported as no internet.
                MainFunctions.showError(R.string.error_no_internet, LoginActivity.this);
            }
        });
    }
}
