package com.pelrerel.vendingmonitor.vendingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiInterface;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

// Starts the API stand-in on a free loopback port and points the app at it, as the README's setting does.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * One server serves the whole run. It starts when the class loads, so the base URL property is
     * set before any test reaches ApiClient.
     */
    static final ApiServer server = startServer();

    private static ApiServer startServer() {
        try {
            // Port 0 lets the system pick a free port.
            ApiServer s = new ApiServer(0);
            System.setProperty("vendingmonitor.base_url", s.baseUrl());
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void freshState() throws Exception {
        server.reset();
        // singletons outlive a test: the preferences take this test's application, and the screens
        // that earlier tests left open no longer receive broadcasts
        forget(MyPreferenceManager.class, "instance");
        forget(LocalBroadcastManager.class, "mInstance");
        ApiClient.apiService = null; // back to the stand-in, after answers()
    }

    /**
     * Clears a static field by reflection, so the next getter builds a new instance. The field
     * must be static, since set(null, ...) has no object to write to.
     */
    static void forget(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // points the app at a server that answers every call with this HTTP status and no body (200: a reply
    // that can't be read), or with none at all (0: the connection drops)
    static void answers(int status) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // A length of -1 sends headers with no body. With status 0 the exchange closes before
            // any headers, so the client sees the connection drop.
            if (status > 0) exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        broken.start();
        // This is built from ApiClient's own Retrofit, so these calls run on the same OkHttp
        // dispatcher that waitFor watches. A Retrofit base URL must end in "/".
        ApiClient.apiService = ApiClient.getClient().newBuilder()
                .baseUrl("http://127.0.0.1:" + broken.getAddress().getPort() + "/clients/").build().create(ApiInterface.class);
    }

    // runs the main looper, where Retrofit delivers its answers, until no call is under way and done holds,
    // or some seconds pass
    static void waitFor(BooleanSupplier done) {
        Dispatcher calls = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 500 rounds of at least 20 ms give about ten seconds. After that it returns without
        // failing, and the caller's assert reports the state.
        for (int i = 0; i < 500; i++) {
            // idleFor advances the paused main looper and runs what falls due, including the
            // callbacks Retrofit posts.
            looper.idleFor(Duration.ofMillis(10));
            // All three must hold. Otherwise a callback still queued could land after the caller's
            // assert.
            if (calls.runningCallsCount() == 0 && looper.isIdle() && done.getAsBoolean()) return;
            try {
                // The sleep gives OkHttp's threads real time to get the answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // pulls the list down: SwipeRefreshLayout shows its spinner and calls its listener
    static void swipe(Fragment list) throws Exception {
        ((SwipeRefreshLayout) list.getView()).setRefreshing(true);
        // setRefreshing(true) alone does not call the listener, so the private listener is read
        // and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView())).onRefresh();
    }

    // the connection drops: a swipe's spinner stops and the failure is told
    static void swipeWithoutAServer(Fragment list) throws Exception {
        answers(0);
        String noInternet = list.getString(R.string.error_no_internet);
        swipe(list);
        waitFor(() -> noInternet.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) list.getView()).isRefreshing());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static MyPreferenceManager prefs() {
        return MyPreferenceManager.getPrefManager(org.robolectric.RuntimeEnvironment.getApplication());
    }

    // types a login into LoginActivity and presses login; returns the screen it starts, or null
    static Intent login(String user, String password) {
        // setup() runs create, start and resume.
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.login_btn).performClick();
        // The first wait is for a started screen or a toast. The second is for the token
        // registration that follows a success, or for a failure's toast.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        waitFor(() -> prefs().getBoolean("PushNotificationTokenSent", false) || ShadowToast.getLatestToast() != null);
        // This is null when no screen was started, as on a wrong login.
        return shadowOf(a).getNextStartedActivity();
    }
}
