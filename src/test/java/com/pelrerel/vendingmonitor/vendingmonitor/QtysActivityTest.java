/*
 * Drives the quantities screen under Robolectric against the in-memory API server, logged in as
 * oper, and checks what it shows and sends. Each test first calls open(), which logs in, builds
 * the activity and waits until its list fragment holds the three seeded machines. The later
 * helpers read that fragment and the latest dialog, so they work only after open(). Sales, alerts
 * and day counts come from the server's seed: machine 101 was collected five days ago, 102 twelve
 * days ago and 103 a little over two days ago.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerel.vendingmonitor.vendingmonitor.communication.ApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class QtysActivityTest extends AppTestBase {

    private ActivityController<QtysActivity> controller;
    private QtysActivity qtys;
    private ListFragment list;

    private void open() {
        login("oper", "oper");
        controller = Robolectric.buildActivity(QtysActivity.class).setup();
        qtys = controller.get();
        list = (ListFragment) qtys.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Waits because the rows can still be missing right after setup; the assertion then fails
        // with a clear count if they never reach three.
        waitFor(() -> list.getListAdapter().getCount() == 3);
        assertEquals(3, list.getListAdapter().getCount());
    }

    private View row(int position) {
        // No view is passed to reuse, so each call builds a fresh view from the adapter's current
        // data, which is why the waits call row() again on every poll.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private int nameColor(View row) {
        return ((TextView) row.findViewById(R.id.machine_name)).getCurrentTextColor();
    }

    private AlertDialog dialog() {
        // Polls until the latest dialog is an AlertDialog; an AlertDialog still open from an
        // earlier step would satisfy this too.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rowsShowEachMachinesSalesSinceItsCollectionAndSwipeReloads() throws Exception {
        open();

        View alert = row(0);
        assertEquals("101 - Lobby coffee", text(alert, R.id.machine_name));
        // Red because 1600 Coffee beans sold since the last collection is at least that product's
        // alert quantity of 1500.
        assertEquals(ContextCompat.getColor(qtys, R.color.holo_red_dark), nameColor(alert));
        assertEquals("Coffee beans, Cups, Sugar", text(alert, R.id.products));
        // Only one span is expected: 120 Cups is below their alert of 400, and Sugar's alert of 0
        // never triggers; the range from 0 to 100 covers the whole text.
        ForegroundColorSpan[] red = ((Spanned) ((TextView) alert.findViewById(R.id.products)).getText())
                .getSpans(0, 100, ForegroundColorSpan.class);
        assertEquals(1, red.length); // Coffee beans reached its alert quantity
        assertEquals("5", text(alert, R.id.days));
        assertTrue(text(alert, R.id.time).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Machine 102 stays green: 20 Cups is under 400 and 12 Chocolate bars is under 30.
        assertEquals(ContextCompat.getColor(qtys, R.color.holo_green_dark), nameColor(row(1)));

        // a collection recorded elsewhere; a swipe shows it
        ApiClient.getApiService().addPayment("10", "2", "addpayment", prefs().getString("SessionID")).execute();
        swipe(list);
        // The reload runs in the background, so the test waits for the new value instead of
        // reading it at once.
        waitFor(() -> text(row(1), R.id.days).equals("0"));
        assertEquals("0", text(row(1), R.id.days));
    }

    @Test
    public void failuresStopTheSpinnerAndAreShown() throws Exception {
        open();
        // After a refresh with no server to answer, a collection request is expected to add
        // exactly one toast and leave the dialog open.
        swipeWithoutAServer(list);

        int shown = ShadowToast.shownToastCount();
        row(0).performClick();
        AlertDialog d = dialog();
        ((EditText) d.getWindow().getDecorView().findViewById(R.id.incaso_sum)).setText("150");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertTrue(d.isShowing());
    }

    @Test
    public void rotationKeepsTheListButNotTheOldScreen() {
        open();
        QtysActivity old = qtys;

        qtys = controller.recreate().get();
        // The fragment instance survives recreation, so the field list still points at the live
        // fragment, while the rows it builds take the new activity as their context.
        assertSame(list, qtys.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertNotSame(old, row(0).getContext());
    }

    @Test
    public void collectionRecordsASumAboveZeroAndRefusesAnother() {
        open();
        row(0).performClick();
        AlertDialog d = dialog();
        View v = d.getWindow().getDecorView();
        assertEquals("101 - Lobby coffee", text(v, R.id.dialog_machine));
        assertEquals("5", text(v, R.id.days_ago));
        ViewGroup grid = v.findViewById(R.id.products_grid);
        // There are six leading cells, followed by a name cell and an amount cell for each of
        // machine 101's three products, so Coffee beans' pair sits at 6 and 7.
        assertEquals(6 + 3 * 2, grid.getChildCount());
        assertEquals("Coffee beans", ((TextView) grid.getChildAt(6)).getText().toString());
        assertEquals("  1600.0 g", ((TextView) grid.getChildAt(7)).getText().toString());

        EditText sum = v.findViewById(R.id.incaso_sum);
        for (String bad : new String[]{"", "0"}) { // not a number, not above 0
            sum.setText(bad);
            // The error is cleared before each press so that the wait sees the error set by this
            // attempt, not one left from the previous attempt.
            sum.setError(null);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> sum.getError() != null);
            assertEquals(qtys.getString(R.string.bad_value), String.valueOf(sum.getError()));
            assertTrue(d.isShowing());
        }

        sum.setText("150");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing() && text(row(0), R.id.days).equals("0"));
        assertFalse(d.isShowing());
        assertEquals("0", text(row(0), R.id.days));
        // The server resets each sold count to 0 when it records a collection, so no product is at
        // its alert level and the name turns green.
        assertEquals(ContextCompat.getColor(qtys, R.color.holo_green_dark), nameColor(row(0)));
    }

    @Test
    public void totalsListEachProductOnceSummedOverAllMachines() {
        open();
        // Selecting a bare menu item through the options panel opens the totals dialog.
        qtys.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem());
        ViewGroup grid = dialog().getWindow().getDecorView().findViewById(R.id.products_grid);

        Map<String, String> totals = new HashMap<>();
        // The cells come in name and amount pairs, so stepping by two collects one entry per
        // product.
        for (int i = 0; i < grid.getChildCount(); i += 2) {
            totals.put(((TextView) grid.getChildAt(i)).getText().toString(), ((TextView) grid.getChildAt(i + 1)).getText().toString());
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("Coffee beans", "  1600.0 g");
        // Cups are summed over the machines that sell them: 120 + 20 + 80 = 220. Each of the other
        // products is sold by a single machine.
        expected.put("Cups", "  220.0 pcs");
        expected.put("Sugar", "  300.0 g");
        expected.put("Water", "  10.0 pcs");
        expected.put("Chocolate bars", "  12.0 pcs");
        assertEquals(expected, totals);
    }
}
