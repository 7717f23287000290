/*
 * Tests of the login screen and of the session around it. They cover a successful login storing
 * its values and registering the push token, the hash of a non-ASCII password, a wrong password,
 * logout from the drawer, and a session the server no longer knows. Token checks compare the
 * Firebase token read here with what the server holds through server.hasToken.
 */
package com.pelrerel.vendingmonitor.vendingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    /**
     * Read per test instance; it is the token LoginActivity registers after a successful login.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    @Test
    public void opens() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.login_btn));
    }

    @Test
    public void loginStoresTheSessionRegistersTheTokenAndOpensMessages() {
        // login() returns the activity LoginActivity started, or null if it started none.
        Intent next = login("oper", "oper");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The session id comes from the server, so only its presence is checked.
        assertFalse(prefs().getString("SessionID").isEmpty());
        assertEquals("Ivan Operator", prefs().getString("user_real_name"));
        assertEquals("operator", prefs().getString("user_role"));
        assertEquals("Messages", prefs().getString("ACL"));
        assertEquals("oper", prefs().getString("username"));
        assertEquals(token, prefs().getString("PushNotificationToken"));
        assertTrue(server.hasToken(token));
    }

    @Test
    public void passwordIsHashedWholeInUtf8() throws Exception {
        // The expected digest pins the hash to the UTF-8 bytes of the whole string, so another
        // charset or a per-character hash would fail here.
        assertEquals("5670b4358ae287fe8e74c2ff6f6293f905409077", MainFunctions.SHA1("\u043f\u0430\u0440\u043e\u043b\u044c"));
    }

    @Test
    public void wrongPasswordShowsAnErrorAndStays() {
        // Null means no screen was started.
        assertNull(login("oper", "wrong"));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        // Getting the default back shows no session was ever stored.
        assertEquals("not_logged", prefs().getString("SessionID", "not_logged"));
        assertFalse(server.hasToken(token));
    }

    @Test
    public void logoutFromTheDrawerForgetsTheTokenAndOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("oper", "oper")).setup().get();

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Deleting the token is asynchronous, so the test waits for the server to lose it.
        waitFor(() -> !server.hasToken(token));
        assertFalse(server.hasToken(token));

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("not_logged", prefs().getString("SessionID", "not_logged"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredSessionLeadsToLogin() {
        Intent intent = login("oper", "oper");
        // After the reset, the stored SessionID is unknown to the server, so MainActivity's first
        // load meets an expired session.
        server.reset(); // the stand-in forgets the session

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(main::isFinishing);
        assertTrue(main.isFinishing());

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("not_logged", prefs().getString("SessionID", "not_logged"));
        String expired = RuntimeEnvironment.getApplication().getString(R.string.session_expired);
        // The toast can follow the finish, so it is awaited on its own.
        waitFor(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expired, ShadowToast.getTextOfLatestToast());
    }
}
