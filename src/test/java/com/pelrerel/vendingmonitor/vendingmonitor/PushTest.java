/*
 * Tests of VendingFirebaseMessagingService and VendingFirebaseInstanceIDService. Pushes are built
 * as data maps and handed straight to onMessageReceived. Notifications are read from the shadow
 * NotificationManager by the push's "id". The tests cover the icon, text, channel and sound for
 * each error type, and reports shown only when a setting allows them. They also cover counters
 * refreshed on open screens and quantity pushes. For chat pushes they check in front against in
 * the background and a line that came by push being loaded again. They finish with a push arriving
 * without a session and with token refresh.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.firebase.VendingFirebaseInstanceIDService;
import com.pelrerel.vendingmonitor.vendingmonitor.firebase.VendingFirebaseMessagingService;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PushTest extends AppTestBase {

    /**
     * Instance fields are set up anew for each test, since JUnit creates one instance per test
     * method.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    // a push as the Firebase SDK hands it to the service
    private void push(String... data) {
        Map<String, String> map = new HashMap<>();
        // Arguments come as key and value pairs: push("type", "chat") gives {type=chat}.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // A fresh service is created for each push and gets the message through the SDK's own
        // entry method.
        Robolectric.buildService(VendingFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(map));
    }

    private void pushError(String id, String error, String report) {
        // The push's "id" becomes the notification id, so pushError("41", ...) is read back with
        // shown(41).
        push("type", "error", "id", id, "job", "7", "error", error, "qty", "2", "title", "101 - Lobby coffee",
                "color", "#FF0000", "report", report);
    }

    private Notification shown(int id) {
        // Returns null when no notification with that id was posted.
        return shadowOf(notifications).getNotification(id);
    }

    private String opens(Notification n) {
        // The target screen is read from the intent saved in the notification's content
        // PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void errorPushNotifiesWithItsTypeAndOpensMessages() {
        login("oper", "oper");
        pushError("41", "ODOOR", "no");

        Notification n = shown(41);
        assertEquals(R.mipmap.notif_1001, n.getSmallIcon().getResId());
        assertEquals("101 - Lobby coffee", n.extras.getString(Notification.EXTRA_TITLE));
        // The text combines the push's quantity with the error type's name, so qty 2 gives "2 x
        // ...".
        assertEquals("2 x Door opened", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(n));
    }

    @Test
    public void channelAndSoundFollowTheErrorType() {
        login("oper", "oper");
        // Each row holds an error code, the channel it must use and its raw sound; "Error 3" shows
        // that an unlisted code falls back to the error channel.
        String[][] cases = {{"ODOOR", "odoor_notification_channel", "odoor"}, {"CDOOR", "cdoor_notification_channel", "cdoor"},
                {"OFFLINE", "offline_notification_channel", "offline"}, {"ONLINE", "online_notification_channel", "online"},
                {"PDOWN", "powerdown_notification_channel", "powerdown"}, {"PUP", "powerup_notification_channel", "powerup"},
                {"Error 3", "error_notification_channel", "error"}};
        for (int i = 0; i < cases.length; i++) {
            // Distinct ids, 50 to 56, keep each case's notification apart.
            pushError(String.valueOf(50 + i), cases[i][0], "no");
            assertEquals(cases[i][1], shown(50 + i).getChannelId());
            // The channel sound must be the raw resource Uri built from the package name and the
            // sound name.
            assertEquals("android.resource://" + app.getPackageName() + "/raw/" + cases[i][2],
                    String.valueOf(notifications.getNotificationChannel(cases[i][1]).getSound()));
        }
    }

    @Test
    public void reportsAreShownOnlyOnceTurnedOn() {
        login("oper", "oper");
        // A push with report "yes" posts nothing until "notifications_new_report" is on.
        pushError("60", "MISS_REPORT", "yes");
        assertNull(shown(60));

        prefs().setBoolean("notifications_new_report", true);
        pushError("61", "MISS_REPORT", "yes");
        assertEquals("2 x Missing report", shown(61).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void errorPushRefreshesTheCountersOfOpenScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("oper", "oper")).setup().get();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        View[] bars = {main.getWindow().getDecorView(), chat.getWindow().getDecorView()};
        // Both screens must show their first counters, door at 2, before the push.
        for (View bar : bars) waitFor(() -> bar.findViewById(R.id.door_count) != null && text(bar, R.id.door_count).equals("2"));

        // Message 1 is accepted outside the app, so the door count can drop only if the push makes
        // each screen load the counters again: 2 becomes 1.
        ApiClient.getApiService().acceptMessage(1, "accept", prefs().getString("SessionID")).execute();
        pushError("42", "ODOOR", "no");
        for (View bar : bars) {
            waitFor(() -> text(bar, R.id.door_count).equals("1"));
            assertEquals("1", text(bar, R.id.door_count));
        }
    }

    @Test
    public void qtyPushNotifiesAndReloadsAnOpenQuantitiesScreen() throws Exception {
        login("oper", "oper");
        QtysActivity qtys = Robolectric.buildActivity(QtysActivity.class).setup().get();
        // QtysActivity puts its list fragment straight into android.R.id.content, and the list
        // holds three rows.
        ListFragment list = (ListFragment) qtys.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> list.getListAdapter().getCount() == 3);

        ApiClient.getApiService().addPayment("10", "1", "addpayment", prefs().getString("SessionID")).execute();
        // a chat push in front notifies through the open screen, which makes the chat's channel first
        push("type", "chat", "id", "92", "author", "Petr Driver", "msg", "Cups?", "ts", "2026-12-10 10:00:00", "color", "#0000FF");
        // The quantity push must get its own channel with its own sound, even though the chat push
        // created a channel just before.
        push("type", "qty", "id", "70", "msg", "Cups are low at 101", "color", "#00FF00");

        Notification n = shown(70);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/back_to_the_future",
                String.valueOf(notifications.getNotificationChannel(n.getChannelId()).getSound()));
        assertEquals(app.getString(R.string.qty_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cups are low at 101", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(QtysActivity.class.getName(), opens(n));
        // The payment changes the first row only once the qty push makes the open screen reload.
        waitFor(() -> text(list.getListAdapter().getView(0, null, null), R.id.days).equals("0"));
        assertEquals("0", text(list.getListAdapter().getView(0, null, null), R.id.days));
    }

    @Test
    public void chatPushAppendsToAnOpenChatInFrontAndNotifiesInTheBackground() {
        login("driver", "driver");
        LinearLayout lines = Robolectric.buildActivity(ChatActivity.class).setup().get().findViewById(R.id.chat_messages_container);
        // The chat starts with its three lines.
        waitFor(() -> lines.getChildCount() == 3);

        // In front, the line is appended to the open chat, its time is shown as dd.MM.yyyy
        // HH:mm:ss, and no notification is posted.
        push("type", "chat", "id", "90", "author", "Ivan Operator", "msg", "Door fixed", "ts", "2026-12-10 10:00:00", "color", "#0000FF");
        waitFor(() -> lines.getChildCount() == 4);
        assertEquals(4, lines.getChildCount());
        assertEquals("Door fixed", text(lines.getChildAt(3), R.id.message_in));
        assertEquals("10.12.2026 10:00:00", text(lines.getChildAt(3), R.id.time_in));
        assertNull(shown(90));

        // A single process entry with importance CACHED makes the app look as if it runs in the
        // background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        push("type", "chat", "id", "91", "author", "Ivan Operator", "msg", "On my way", "ts", "2026-12-10 10:05:00", "color", "#0000FF");
        // A true condition still runs the main looper, so any append would already have shown.
        waitFor(() -> true);
        // In the background the chat stays at four lines and a notification that opens
        // ChatActivity is posted instead.
        assertEquals(4, lines.getChildCount());
        Notification n = shown(91);
        assertEquals("Ivan Operator", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On my way", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ChatActivity.class.getName(), opens(n));
    }

    @Test
    public void aChatLineThatCameByPushIsNotLoadedAgain() throws Exception {
        login("driver", "driver");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        LinearLayout lines = chat.get().findViewById(R.id.chat_messages_container);
        waitFor(() -> lines.getChildCount() == 3);

        // Sending through the API yields the server's id for the line, and the push reuses that
        // id.
        String id = ApiClient.getApiService().sendChatMessage("Door fixed", "semdmsg", prefs().getString("SessionID")).execute().body().getMessageID();
        push("type", "chat", "id", id, "author", "Petr Driver", "msg", "Door fixed", "ts", "2026-12-10 10:00:00", "color", "#0000FF");
        waitFor(() -> lines.getChildCount() == 4);
        // After the reload the count is still four, so the line that came by push and the loaded
        // line are matched by id.
        chat.pause().resume(); // the next load
        waitFor(() -> true);
        assertEquals(4, lines.getChildCount());
    }

    @Test
    public void pushWithoutALoginDeletesTheTokenAndShowsNothing() throws Exception {
        login("oper", "oper");
        assertTrue(server.hasToken(token));
        // Without SessionID the app acts as logged out.
        prefs().remove("SessionID").apply();

        pushError("43", "ODOOR", "no");
        // Such a push deletes the token on the server and posts nothing.
        assertFalse(server.hasToken(token));
        assertEquals(0, notifications.getActiveNotifications().length);

        // When the deletion is refused with HTTP 500, the push still posts nothing.
        answers(500); // the server refuses the deletion
        pushError("44", "ODOOR", "no");
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void tokenRefreshReplacesTheOldTokenOnTheServer() throws Exception {
        // The session and an old token are set up directly through the API, then stored as if the
        // app had sent them.
        String ses = ApiClient.getApiService().login("oper", MainFunctions.SHA1("oper"), "login").execute().body().getSessionID();
        ApiClient.getApiService().addToken("old-token", "addtoken", ses).execute();
        prefs().setString("SessionID", ses);
        prefs().setString("PushNotificationToken", "old-token");
        prefs().setBoolean("PushNotificationTokenSent", true);

        // A refresh removes the old token on the server and registers the current one.
        Robolectric.buildService(VendingFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        assertFalse(server.hasToken("old-token"));
        assertTrue(server.hasToken(token));
        assertEquals(token, prefs().getString("PushNotificationToken"));

        // With both calls refused, the stored token and the sent flag keep their values.
        answers(500); // the server refuses both calls: the token sent stays
        Robolectric.buildService(VendingFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(token, prefs().getString("PushNotificationToken"));
        assertTrue(prefs().getBoolean("PushNotificationTokenSent", false));
    }
}
