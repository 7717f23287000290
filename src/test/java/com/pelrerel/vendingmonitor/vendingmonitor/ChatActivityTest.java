/*
 * Robolectric tests of ChatActivity, run against the server that AppTestBase starts. Each test
 * logs in with the password equal to the user name, then opens the chat and waits for the three
 * lines the server holds. The tests check that a line sits at the end or the start depending on
 * whether the user wrote it, and that the send button follows the text field. They also check that
 * a sent line comes back on the next load and that a toolbar counter opens MainActivity with its
 * filter.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrerel.vendingmonitor.vendingmonitor.models.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class ChatActivityTest extends AppTestBase {

    private ActivityController<ChatActivity> controller;
    private ChatActivity chat;
    private LinearLayout lines;

    /**
     * setup() drives the activity to resumed, which starts the load. Waiting first and then
     * asserting makes a slow load fail here with the actual count.
     */
    private void open(String user) {
        login(user, user);
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        chat = controller.get();
        lines = chat.findViewById(R.id.chat_messages_container);
        waitFor(() -> lines.getChildCount() == 3);
        assertEquals(3, lines.getChildCount());
    }

    /**
     * The side a line sits on is read from its LinearLayout.LayoutParams gravity, not from the
     * text.
     */
    private int gravity(View line) {
        return ((LinearLayout.LayoutParams) line.getLayoutParams()).gravity;
    }

    @Test
    public void showsTheLinesTheUsersOwnAsOutgoing() {
        open("oper");

        View own = lines.getChildAt(0);
        assertEquals("Ivan Operator", text(own, R.id.user_name));
        assertEquals("Machine 101 is short of cups", text(own, R.id.message_in));
        // The time depends on when the server made the line, so only its dd.MM.yyyy HH:mm:ss shape
        // is checked.
        assertTrue(text(own, R.id.time_in).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Gravity.END, gravity(own));
        assertEquals("Petr Driver", text(lines.getChildAt(1), R.id.user_name));
        assertEquals(Gravity.START, gravity(lines.getChildAt(1)));
    }

    @Test
    public void textEnablesSendWhichSendsTheLine() {
        open("driver");
        EditText msg = chat.findViewById(R.id.msg);
        ImageView send = chat.findViewById(R.id.send_image);

        // Enabled and disabled states are seen through clickability and alpha: 1 with text, and
        // 0.4 when the field holds only spaces.
        msg.setText("Cups delivered");
        assertTrue(send.isClickable());
        assertEquals(1f, send.getAlpha(), 0);
        msg.setText("   ");
        assertFalse(send.isClickable());
        assertEquals(0.4f, send.getAlpha(), 0.001);

        msg.setText("Cups delivered");
        send.performClick();
        // The field being cleared is the sign that the send went through.
        waitFor(() -> msg.getText().length() == 0);
        assertEquals("", msg.getText().toString());

        // The sent line is not added locally, so the chat must load again to show it as the fourth
        // line.
        controller.pause().resume(); // the next load
        waitFor(() -> lines.getChildCount() == 4);
        View line = lines.getChildAt(3);
        assertEquals("Petr Driver", text(line, R.id.user_name));
        assertEquals("Cups delivered", text(line, R.id.message_in));
        assertEquals(Gravity.END, gravity(line));
    }

    @Test
    public void countersOpenMessagesWithTheirFilter() {
        open("oper");
        View bar = chat.getWindow().getDecorView();
        // The counters sit in the window's decor, outside the content view, and may not exist
        // until the menu is built, so both are awaited.
        waitFor(() -> bar.findViewById(R.id.door_count) != null && text(bar, R.id.door_count).equals("2"));
        assertEquals("2", text(bar, R.id.clock_count));
        assertEquals("2", text(bar, R.id.door_count));
        assertEquals("1", text(bar, R.id.signal_count));
        assertEquals("1", text(bar, R.id.power_count));

        ((View) bar.findViewById(R.id.door_count).getParent()).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals("door", intent.getStringExtra("filter"));
        // The started intent is fed into a real MainActivity to show the "door" filter is applied:
        // rows 1 and 8.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListFragment list = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.messages_fragment);
        waitFor(() -> list.getListAdapter().getCount() == 2);
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("1", ((Message) list.getListAdapter().getItem(0)).getRowID());
        assertEquals("8", ((Message) list.getListAdapter().getItem(1)).getRowID());

        // This is the same dispatch the framework makes for an options-menu tap.
        chat.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_show_messages));
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
