package com.epam.sec.support;

import android.accounts.Account;
import android.app.Activity;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.epam.sec.R;
import com.epam.sec.authenticator.AuthHelper;
import com.epam.sec.sync.SyncService;
import com.epam.sec.ui.LoginActivity;
import com.epam.sec.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import by.istin.android.xcore.provider.ModelContract;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ConferenceServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the server stand-in on a free loopback port with the app's server
 * setting pointed at it, and the steps a user or the system takes (sign in, wait, sync).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected ConferenceServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server on a free port. The setting is committed before any
        // activity or request reads it.
        server = ConferenceServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.epam.sec.Settings$ServerPreference", server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        // Runs after every test, passing or not, so the server is always stopped.
        server.stop();
    }

    /** Runs the main looper until the condition holds, giving background threads time to work. */
    public static void await(BooleanSupplier condition) {
        // The wait is capped at 15 s. Each pass runs 20 ms of main-looper time, then sleeps so
        // real background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued background work and its main-thread replies finish. */
    public static void settle() {
        // A fixed 400 ms with no condition, for work that has no state to poll.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static int count(Class<?> entity) {
        // Counts through the provider, so tests see the same rows the app does.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ModelContract.getUri(entity), null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The launcher with no account hands on to the login screen. */
    public static LoginActivity openLogin() {
        // With no account, the main screen starts the login screen. The returned activity is built
        // from that intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(LoginActivity.class, nextStartedActivity()).setup().get();
    }

    public static void typeCredentials(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Signs in through the login screen and opens the main screen it hands on to. */
    public static MainActivity signIn(String user, String password) {
        LoginActivity login = openLogin();
        typeCredentials(login, user, password);
        // Login finishes once the server accepts the credentials. The intent it started then opens
        // the main screen.
        await(login::isFinishing);
        Intent main = nextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    public static MainActivity signIn() {
        return signIn("anna", "anna123");
    }

    /** Runs one sync the way the framework does: through the sync service's binder. */
    public static SyncResult sync() throws Exception {
        // the framework calls the adapter's binder as the system
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Binds with the sync adapter action and wraps the returned binder in the adapter
        // interface.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        // onFinished may arrive on another thread. The latch and the one-slot array carry the
        // result back.
        final CountDownLatch done = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        Bundle extras = new Bundle();
        // The "force" key matches ContentResolver.SYNC_EXTRAS_FORCE. The account is null when
        // nobody is signed in.
        extras.putBoolean("force", true);
        Account account = AuthHelper.getAccount();
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        }, "com.epam.sec.ModelContentProvider", account, extras);
        // Waits through await so the main looper keeps running while the sync works.
        await(() -> done.getCount() == 0);
        return result[0];
    }
}
