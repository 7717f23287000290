/*
 * Main screen, with a navigation drawer beside the message list fragment, set up only after a
 * login check passes. A filter passed in the launching Intent is held until the options menu is
 * prepared while the error-type spinner holds more than two entries; it is then handed to the list
 * once and cleared. Drawer items open the chat or quantities screens, or log out and finish.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;

import com.pelrerel.vendingmonitor.vendingmonitor.fragments.SwipeRefreshListMessagesFragment;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private SwipeRefreshListMessagesFragment fragment;
    /**
     * Filter still waiting to be applied; null when none was passed or once applied, so it reaches
     * the list at most once.
     */
    private String filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, onCreate returns before setContentView, so drawer, toggle and
        // fragment stay null.
        if (!MainFunctions.checkLogged(this)) return;
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView nav_view = findViewById(R.id.nav_view);
        MainFunctions.setupMenu(nav_view);
        nav_view.setNavigationItemSelectedListener(this);

        // After recreation the fragment manager has already restored the list into this container,
        // so a new one is added only when none is found; adding one every time would stack two
        // lists.
        fragment = (SwipeRefreshListMessagesFragment) getSupportFragmentManager().findFragmentById(R.id.messages_fragment);
        if (fragment == null) {
            fragment = new SwipeRefreshListMessagesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.messages_fragment, fragment).commit();
        }
        // the counter tapped on another screen
        filter = getIntent().getStringExtra("filter");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the list's options menu exists here; its error types must be loaded for the filter's position
        if (filter != null && ((Spinner) findViewById(R.id.filter_errors)).getCount() > 2) {
            fragment.setFilters(filter);
            filter = null;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle takes taps on the home button first; any other item falls through to
        // the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes for every item, and true is returned even for an id not matched below.
        drawer.closeDrawers();
        switch (item.getItemId()) {
            case R.id.nav_chat:
                startActivity(new Intent(this, ChatActivity.class));
                break;
            case R.id.nav_qtys:
                startActivity(new Intent(this, QtysActivity.class));
                break;
            case R.id.nav_logout:
                MainFunctions.logout(this);
                // Finishing after logout takes this screen off the back stack.
                finish();
                break;
        }
        return true;
    }
}
