/*
 * Checks a first launch with no account. The application object is the app's own Application
 * class, and the launcher activity finishes at once and starts the login screen. On that screen
 * the user name field, the password field and the login button are all visible.
 */
package com.epam.sec;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.epam.sec.ui.LoginActivity;
import com.epam.sec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherWithoutAccountShowsLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // getNextStartedActivity removes the intent from the application's queue, so it can be
        // read only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int id : new int[] {R.id.login_user_name, R.id.login_password, R.id.login_button}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
