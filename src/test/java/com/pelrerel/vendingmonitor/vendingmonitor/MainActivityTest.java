/*
 * Robolectric tests of MainActivity and its SwipeRefreshListMessagesFragment, run against the test
 * server's data. open() logs in and feeds the resulting intent into MainActivity, the way
 * LoginActivity starts it. rows() and row() read the adapter's Message ids and freshly bound row
 * views. expectRows() waits for an expected id list and then asserts it. The tests cover the first
 * load and a swipe reload, failures, rotation, answers that arrive late, a dialog restored in a
 * new process, the filter bar and its reset, counter presets, the accept dialog, and drawer
 * rights.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;
import com.pelrerel.vendingmonitor.vendingmonitor.fragments.SwipeRefreshListMessagesFragment;
import com.pelrerel.vendingmonitor.vendingmonitor.models.ErrorType;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Machine;
import com.pelrerel.vendingmonitor.vendingmonitor.models.Message;
import com.pelrerel.vendingmonitor.vendingmonitor.ui.Dialogs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SwipeRefreshListMessagesFragment list;

    /**
     * The login's intent carries whatever LoginActivity passes on, so MainActivity opens as it
     * would after a real login.
     */
    private void open(String user) {
        controller = Robolectric.buildActivity(MainActivity.class, login(user, user)).setup();
        main = controller.get();
        list = (SwipeRefreshListMessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.messages_fragment);
    }

    // the ids of the messages the list shows, once they are the expected ones or some seconds pass
    private void expectRows(String... ids) {
        // waitFor gives up quietly after its timeout, so the assert that follows reports the rows
        // actually shown.
        waitFor(() -> rows().equals(Arrays.asList(ids)));
        assertEquals(Arrays.asList(ids), rows());
    }

    private List<String> rows() {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        // Every adapter item is cast to Message, so the list must hold only messages.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((Message) adapter.getItem(i)).getRowID());
        return ids;
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate and bind a new row, so the row reflects the
        // current data and the current context.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private int color(int id) {
        return ContextCompat.getColor(main, id);
    }

    private Spinner spinner(int id) {
        return main.findViewById(id);
    }

    // selects the spinner's entry whose id is given (error types and machines), as a tap does
    // (Robolectric's setSelection(int) calls the listener once more than a phone)
    private void select(int spinnerId, int id) {
        Spinner s = spinner(spinnerId);
        // Waits until the spinner holds more than two entries, so the search runs over the loaded
        // list.
        waitFor(() -> s.getCount() > 2);
        for (int i = 0; i < s.getCount(); i++) {
            Object item = s.getItemAtPosition(i);
            // Every entry whose id matches is selected, and false skips the animation. For
            // example, id 1009 picks the error type with that id.
            if ((item instanceof ErrorType ? ((ErrorType) item).getId() : ((Machine) item).getId()) == id) s.setSelection(i, false);
        }
    }

    private void pressFilterAction() {
        // This is the same dispatch the framework makes for the filter action in the menu.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_show_filters));
    }

    private int barHeight() {
        // The bar is shown and hidden through its layout height, where 0 means hidden.
        return main.findViewById(R.id.filter_messages_bar).getLayoutParams().height;
    }

    @Test
    public void listShowsTheLastDaysMessagesAndSwipeReloads() throws Exception {
        open("oper");
        // The first load shows the six messages 1 to 6.
        expectRows("1", "2", "3", "4", "5", "6");

        View fresh = row(0);
        assertEquals("101 - Lobby coffee", text(fresh, R.id.machine_name));
        assertEquals("1 x Door opened", text(fresh, R.id.error));
        // A new message's time is dark red and an accepted one's (row 4, id 5) is dark green, with
        // its accepted text filled in.
        assertEquals(color(R.color.holo_red_dark), ((TextView) fresh.findViewById(R.id.time)).getCurrentTextColor());
        assertEquals("", text(fresh, R.id.accepted));
        // The shadow reports the resource the icon was created from, so the icon chosen for the
        // error type can be compared.
        assertEquals(R.mipmap.notif_1001, shadowOf(((ImageView) fresh.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId());
        View accepted = row(4);
        assertEquals("1 x No coffee 2", text(accepted, R.id.error));
        assertEquals(color(R.color.holo_green_dark), ((TextView) accepted.findViewById(R.id.time)).getCurrentTextColor());
        assertFalse(text(accepted, R.id.accepted).isEmpty());

        // another operator accepts the first message; a swipe shows it
        ApiClient.getApiService().acceptMessage(1, "accept", prefs().getString("SessionID")).execute();
        swipe(list);
        waitFor(() -> ((Message) list.getListAdapter().getItem(0)).getStatus().equals("Accepted"));
        assertEquals("Accepted", ((Message) list.getListAdapter().getItem(0)).getStatus());
    }

    @Test
    public void failuresStopTheSpinnerAndAreShown() throws Exception {
        open("oper");
        expectRows("1", "2", "3", "4", "5", "6");
        swipeWithoutAServer(list);

        // answers(0) still holds, so accepting from the dialog fails too and must add exactly one
        // toast.
        int shown = ShadowToast.shownToastCount();
        row(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void rotationKeepsTheListButNotTheOldScreen() {
        open("oper");
        expectRows("1", "2", "3", "4", "5", "6");
        MainActivity old = main;

        // recreate() acts as a rotation. The fragment is kept, but rows and the machine spinner's
        // adapter must use the new activity, not the destroyed one.
        main = controller.recreate().get();
        assertSame(list, main.getSupportFragmentManager().findFragmentById(R.id.messages_fragment));
        assertNotSame(old, row(0).getContext());
        assertNotSame(old, ((ArrayAdapter<?>) spinner(R.id.filter_machines).getAdapter()).getContext());
    }

    @Test
    public void answersAfterTheScreenClosedAreDropped() {
        Intent intent = login("oper", "oper");
        // The load starts while the server's monitor is held and is answered only after destroy,
        // so callbacks land on a dead screen.
        synchronized (server) { // the stand-in answers once the screen is gone
            Robolectric.buildActivity(MainActivity.class, intent).setup().pause().stop().destroy();
        }
        // A true condition still runs the looper until no call is under way, so the late callbacks
        // execute, and the test passes if none throws.
        waitFor(() -> true);
    }

    @Test
    public void dialogRestoredInANewProcessDoesNotCrash() throws Exception {
        open("oper");
        expectRows("1", "2", "3", "4", "5", "6");
        // Opening the dialog puts it into the saved state, and clearing the static callbacks
        // mimics a process that starts empty.
        row(0).performClick();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        forget(Dialogs.class, "m_acceptRefreshCallbacks"); // a new process has none

        main = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup(state).get();
        // The dialog is an android.app.DialogFragment, so it is found through the platform
        // fragment manager, not the support one.
        DialogFragment restored = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog_accept_refresh");
        ((AlertDialog) restored.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void eachFilterReloadsTheListAndTheActionResetsThem() {
        open("oper");
        expectRows("1", "2", "3", "4", "5", "6");
        waitFor(() -> spinner(R.id.filter_errors).getCount() > 2);
        // The bar starts hidden.
        assertEquals(0, barHeight());

        pressFilterAction();
        waitFor(() -> barHeight() > 0);
        assertTrue(barHeight() > 0);

        // Status position 2 leaves messages 5 and 6.
        spinner(R.id.filter_status).setSelection(2, false);
        expectRows("5", "6");

        main.findViewById(R.id.from_date_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A from-date 31 days back widens the range and brings in the older message 9.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DAY_OF_MONTH, -31);
        picker.updateDate(monthAgo.get(Calendar.YEAR), monthAgo.get(Calendar.MONTH), monthAgo.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectRows("5", "6", "9");

        // Machine 3 narrows the rows to 6 and 9, and error type 1009 then leaves only 9.
        select(R.id.filter_machines, 3);
        expectRows("6", "9");

        select(R.id.filter_errors, 1009);
        expectRows("9");

        // A second press clears every filter and hides the bar. The error spinner resets to
        // position 1 and the other spinners to 0.
        pressFilterAction();
        expectRows("1", "2", "3", "4", "5", "6");
        assertEquals(1, spinner(R.id.filter_errors).getSelectedItemPosition());
        assertEquals(0, spinner(R.id.filter_machines).getSelectedItemPosition());
        assertEquals(0, spinner(R.id.filter_status).getSelectedItemPosition());
        waitFor(() -> barHeight() == 0);
        assertEquals(0, barHeight());
    }

    @Test
    public void countersShowNewMessagesAndApplyTheirPresets() {
        open("oper");
        // The counters exist only once the menu is built, so the view and its value are awaited
        // together.
        waitFor(() -> main.findViewById(R.id.door_count) != null && text(main.getWindow().getDecorView(), R.id.door_count).equals("2"));
        View bar = main.getWindow().getDecorView();
        assertEquals("2", text(bar, R.id.clock_count));
        assertEquals("2", text(bar, R.id.door_count));
        assertEquals("1", text(bar, R.id.signal_count));
        assertEquals("1", text(bar, R.id.power_count));
        waitFor(() -> spinner(R.id.filter_errors).getCount() > 2);

        // new messages of that kind over the last year
        Object[][] presets = {{R.id.door_count, new String[]{"1", "8"}}, {R.id.signal_count, new String[]{"2"}},
                {R.id.power_count, new String[]{"3"}}, {R.id.clock_count, new String[]{"4", "7"}}};
        // Each preset sets status position 1 and an empty from-date ("-"), so older messages
        // appear, for example door gives 1 and 8.
        for (Object[] preset : presets) {
            ((View) bar.findViewById((Integer) preset[0]).getParent()).performClick();
            expectRows((String[]) preset[1]);
            assertEquals(1, spinner(R.id.filter_status).getSelectedItemPosition());
            assertEquals("-", text(bar, R.id.from_date_btn));
        }
    }

    @Test
    public void dialogAcceptsANewMessageAndRefreshesAnAcceptedOne() {
        open("oper");
        expectRows("1", "2", "3", "4", "5", "6");

        // The dialog repeats the row's machine, error and received time, and adds the error type's
        // description.
        row(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("101 - Lobby coffee", text(dialog.getWindow().getDecorView(), R.id.dialog_machine));
        assertEquals("1 x Door opened", text(dialog.getWindow().getDecorView(), R.id.dialog_error));
        assertEquals("The machine's door was opened.", text(dialog.getWindow().getDecorView(), R.id.dialog_info));
        assertEquals(((Message) list.getListAdapter().getItem(0)).getTime(), text(dialog.getWindow().getDecorView(), R.id.received_on));
        // The positive button accepts, and the list reloads with the message marked Accepted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((Message) list.getListAdapter().getItem(0)).getStatus().equals("Accepted"));
        assertEquals("Accepted", ((Message) list.getListAdapter().getItem(0)).getStatus());

        row(0).performClick();
        // Waits for a new dialog instance rather than the one already closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(text(again.getWindow().getDecorView(), R.id.accepted_on).isEmpty());
        // On an accepted message the negative button brings it back to New.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ((Message) list.getListAdapter().getItem(0)).getStatus().equals("New"));
        assertEquals("New", ((Message) list.getListAdapter().getItem(0)).getStatus());
    }

    @Test
    public void drawerShowsTheUserAndDisablesMessagesWithoutTheRight() {
        // The driver lacks the Messages right, so that drawer item is disabled.
        open("driver");
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Petr Driver", text(nav.getHeaderView(0), R.id.user_real_name));
        assertFalse(nav.getMenu().findItem(R.id.nav_messages).isEnabled());

        // A second login in the same test overwrites the stored user, role and rights.
        open("root"); // the root role may do everything
        nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_messages).isEnabled());

        // The quantities item starts QtysActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_qtys, 0);
        assertEquals(QtysActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
