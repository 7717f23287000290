package com.pelrerel.vendingmonitor.vendingmonitor;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

// The README's start command, not part of the test run (mvn -q test -Dtest=StartApp [-Dlogin=root -Dpassword=root]):
// starts the API stand-in and the app under Robolectric, its host, from LoginActivity; types the login, presses
// login, and prints the screen it reaches and the rows its list shows.
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        // Returns the Intent that LoginActivity started next, or null when the login was refused.
        Intent next = login(System.getProperty("login", "oper"), System.getProperty("password", "oper"));
        if (next == null) {
            System.out.println("LoginActivity: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Starting MainActivity with that Intent gives it the extras the login put there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.messages_fragment);
        ListAdapter rows = ((ListFragment) fragment).getListAdapter();
        waitFor(() -> rows.getCount() > 0);
        System.out.println("MainActivity: " + rows.getCount() + " messages");
        for (int i = 0; i < rows.getCount(); i++) {
            // No parent is needed because only the row's texts are read.
            View row = rows.getView(i, null, null);
            System.out.println(text(row, R.id.machine_name) + " | " + text(row, R.id.error) + " | "
                    + text(row, R.id.time) + " | " + text(row, R.id.accepted));
        }
    }
}
