/*
 * Runs sign-in and sign-out through the login screen against the local server that ServerTest
 * starts. The tests check the account and token left after a good sign-in and the main screen's
 * drawer. They also check that sign-out removes the account and cached events, and that closing
 * the main screen stops location updates. A bad password shows an error, while an empty field only
 * shows a toast. A final test checks the intent the authenticator returns for adding an account.
 */
package com.epam.sec.authenticator;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.epam.sec.R;
import com.epam.sec.model.EventEntity;
import com.epam.sec.support.ServerTest;
import com.epam.sec.ui.LoginActivity;
import com.epam.sec.ui.MainActivity;
import com.epam.sec.ui.NavigationDrawerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends ServerTest {

    @Test
    public void signInOpensMainScreenWithDrawer() {
        MainActivity main = signIn();
        assertEquals("anna", AuthHelper.getAccountName());
        // Exactly one account of the app's type exists after sign-in.
        assertEquals(1, AccountManager.get(main).getAccountsByType("com.epam.sec.account_type").length);
        assertFalse(AuthHelper.getAuthToken().isEmpty());
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);
    }

    @Test
    public void signOutRemovesAccountAndClearsCache() {
        MainActivity main = signIn();
        // Waiting for event rows first means the later zero count proves sign-out deleted data,
        // not that data never loaded.
        await(() -> count(EventEntity.class) > 0);
        Intent signOut = new Intent(main, LoginActivity.class).putExtra(LoginActivity.ARG_SIGN_OUT, true);
        // Sign-out is asked for through an extra on the login screen's intent. The account and
        // rows are removed in the background, so the test waits for both.
        Robolectric.buildActivity(LoginActivity.class, signOut).setup();
        await(() -> AuthHelper.getAccount() == null && count(EventEntity.class) == 0);
        assertEquals(0, AccountManager.get(main).getAccountsByType("com.epam.sec.account_type").length);
    }

    @Test
    public void closedMainScreenStopsLocationUpdates() {
        // The steps of signIn() are written out here to keep the ActivityController, so the test
        // can drive destroy().
        LoginActivity login = openLogin();
        typeCredentials(login, "anna", "anna123");
        await(login::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        ShadowLocationManager locations = shadowOf((LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE));
        // One location listener is registered while the main screen is open, and destroying the
        // screen must remove it.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        main.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void wrongPasswordShowsErrorAndEmptyFieldOnlyToast() {
        LoginActivity login = openLogin();
        typeCredentials(login, "anna", "wrong");
        View error = login.findViewById(R.id.login_error_message);
        await(() -> error.getVisibility() == View.VISIBLE);
        // Index 2 of getCompoundDrawables() is the right-hand drawable, which each field shows
        // after a failed login.
        assertNotNull(((EditText) login.findViewById(R.id.login_user_name)).getCompoundDrawables()[2]);
        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getCompoundDrawables()[2]);
        assertFalse(login.isFinishing());

        // An empty password is turned down before any request. The earlier error view is hidden
        // again, a toast names the problem, and no account is created.
        typeCredentials(login, "anna", "");
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(login.getString(R.string.credentials_empty), ShadowToast.getTextOfLatestToast());
        assertNull(AuthHelper.getAccount());
    }

    @Test
    public void authenticatorAddAccountAnswersLoginScreen() throws Exception {
        // addAccount with null response and options returns a Bundle whose KEY_INTENT component is
        // the login screen.
        SecAuthenticator authenticator = new SecAuthenticator(RuntimeEnvironment.getApplication());
        Intent intent = authenticator.addAccount(null, "com.epam.sec.account_type", "Full access", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
