/*
 * Quantities screen: after a login check it adds the quantities list fragment full-screen on first
 * creation only, and puts a single totals button in the action bar. Tapping it shows the totals
 * dialog built from qtyTotals.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.pelrerel.vendingmonitor.vendingmonitor.fragments.SwipeRefreshListQtysFragment;
import com.pelrerel.vendingmonitor.vendingmonitor.models.QtyRow;
import com.pelrerel.vendingmonitor.vendingmonitor.ui.Dialogs;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

public class QtysActivity extends AppCompatActivity {

    // each product summed over all machines, filled by the list
    public QtyRow qtyTotals = new QtyRow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainFunctions.checkLogged(this)) return;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SwipeRefreshListQtysFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only menu item, so onOptionsItemSelected does not check which item was
        // tapped.
        menu.add(R.string.qty_totals).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Dialogs.showQtyTotalsDialog(this, qtyTotals);
        return true;
    }
}
