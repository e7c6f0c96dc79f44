/*
 * Keeps track of the signed-in account. The Android AccountManager holds the account, password and
 * auth tokens under one fixed account type. The default SharedPreferences hold the current account
 * name and the profile fields. loginUser and saveUserInfo run server requests through Service and
 * report back through listener interfaces. addAccount records the account, password and name,
 * enables content sync and identifies the user to Analytics. getAuthToken and invalidateToken read
 * the stored account and, when asked, start LoginActivity with the name and password filled in.
 * removeAccount undoes the account, sync settings, caches and saved profile.
 */
package com.epam.sec.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import by.istin.android.xcore.ContextHolder;
import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.Constants;
import com.epam.sec.Settings;
import com.epam.sec.analytics.Analytics;
import com.epam.sec.processor.LoginProcessor;
import com.epam.sec.processor.UserInfoProcessor;
import com.epam.sec.provider.SecContentProvider;
import com.epam.sec.sync.SyncAdapter;
import com.epam.sec.ui.LoginActivity;
import com.epam.sec.util.DefaultPreferenceHelper;
import com.epam.sec.util.Service;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AuthHelper {

    public static final String TAG = AuthHelper.class.getSimpleName();

    // account
    public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";
    /**
     * Preference keys for the profile fields that setUserInfo writes and getUserInfo reads.
     */
    public static final String KEY_FIRST_NAME = "KEY_FIRST_NAME";
    public static final String KEY_LAST_NAME = "KEY_LAST_NAME";
    public static final String KEY_POSITION = "KEY_POSITION";
    public static final String KEY_PHOTO_URL = "KEY_PHOTO_URL";
    // Urls
    public static final String AUTH_URL = "/bin/epamsec/authorization.json";

    /**
     * Implemented by callers of saveUserInfo; on success it receives the user row as ContentValues
     * from the userinfo processor.
     */
    public static interface OnGetUserInfoFinishedListener {
        public void onGetUserInfoSuccess(ContentValues user);

        public void onGetUserInfoError(Exception ex);
    }

    /**
     * Implemented by callers of loginUser; on success it receives the token taken from the login
     * response.
     */
    public static interface OnLoginFinishedListener {
        public void onLoginSuccess(String token);

        public void onLoginError(Exception ex);
    }

    /**
     * The two %s in the URL template are filled from userName and userPassword, in that order. The
     * cast in the callback assumes the login processor yields a LoginResponse.
     */
    public static void loginUser(Context context, String userName, String userPassword, String authTokenType, final OnLoginFinishedListener listener) {
        Service service = new Service();
        service.exec(new Service.Callback() {
            @Override
            public void onFinish(Object result, Exception ex) {
                // Success wins whenever result is non-null; when both result and ex are null,
                // neither listener method runs.
                if (listener != null) {
                    if (result != null) {
                        listener.onLoginSuccess(((LoginProcessor.LoginResponse) result).token);
                    } else if (ex != null) {
                        listener.onLoginError(ex);
                    }
                }
            }
        }, false, 0, true, "core:login:processor", Service.Type.POST, "/bin/epamsec/authorization.json?login=%s&password=%s", new String[]{userName, userPassword});
    }

    /**
     * Only fetches the profile with the given token and hands it to the listener; nothing is
     * written here, and storing is done by setUserInfo.
     */
    public static void saveUserInfo(String token, final OnGetUserInfoFinishedListener listener) {
        Service service = new Service(
                token
        );
        service.exec(new Service.Callback() {
            @Override
            public void onFinish(Object result, Exception ex) {
                if (listener != null) {
                    if (result != null) {
                        listener.onGetUserInfoSuccess(((UserInfoProcessor.UserInfoResponse) result).user);
                    } else if (ex != null) {
                        listener.onGetUserInfoError(ex);
                    }
                }
            }
        }, false, 0, true, "core:userinfo:processor", Service.Type.GET, "/bin/epamsec/userinfo.json", null);
    }

    /**
     * Builds a new UserInfo on each call; fields that were never saved come back null, and
     * accountId is never set.
     */
    public static UserInfo getUserInfo() {
        Context ctx = ContextHolder.getInstance().getContext();
        SharedPreferences savedSession = PreferenceManager.getDefaultSharedPreferences(ctx);

        UserInfo userInfo = new UserInfo();

        userInfo.firstName = savedSession.getString(KEY_FIRST_NAME, null);
        userInfo.lastName = savedSession.getString(KEY_LAST_NAME, null);
        userInfo.position = savedSession.getString(KEY_POSITION, null);
        userInfo.photoUrl = savedSession.getString(KEY_PHOTO_URL, null);
        return userInfo;
    }

    /**
     * Columns first_name, last_name, position and photo_url map to the preference keys. A missing
     * column gives null, and putString with null removes the key, so an empty ContentValues clears
     * all four. commit writes synchronously.
     */
    public static void setUserInfo(ContentValues contentValues) {
        Context ctx = ContextHolder.getInstance().getContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString(KEY_FIRST_NAME, contentValues.getAsString("first_name"));
        editor.putString(KEY_LAST_NAME, contentValues.getAsString("last_name"));
        editor.putString(KEY_POSITION, contentValues.getAsString("position"));
        editor.putString(KEY_PHOTO_URL, contentValues.getAsString("photo_url"));
        editor.commit();
    }

    /**
     * Get the auth token for an existing account on the AccountManager. The account is specified by
     * the account name already stored at getAccountName()
     *
     */
    public static String getAuthToken() {
        // Without an activity, a missing token just yields null and no login screen is shown.
        return getAuthToken(null, "Full access");
    }

    public static String getAuthToken(Activity currentActivity) {
        return getAuthToken(currentActivity, "Full access");
    }

    /**
     * Get the auth token for an existing account on the AccountManager. The account is specified by
     * the account name already stored at getAccountName()
     *
     * @param authTokenType the type of auth of token to retrieve
     * @return null if no token is stored
     */
    public static String getAuthToken(Activity currentActivity, String authTokenType) {
        Context context = ContextHolder.getInstance().getContext();
        final AccountManager accountManager = AccountManager.get(context);

        String accountName = getAccountName();
        String password = null;
        if (!StringUtil.isEmpty(accountName)) {
            Account account = new Account(accountName, "com.epam.sec.account_type");
            // peekAuthToken returns only the cached token and never prompts or contacts the
            // server. An empty result leads to reading the saved password to fill in the login
            // form.
            String s = accountManager.peekAuthToken(account, authTokenType);
            if (!StringUtil.isEmpty(s)) {
                return s;
            } else {
                password = accountManager.getPassword(account);
            }
        }

        // LoginActivity gets the current activity's class through PREVIOUS_ACTIVITY, and the
        // current activity is finished so it does not stay on the back stack; accountName and
        // password may be null here.
        if (currentActivity != null) {
            startLoginActivity(new Intent(context, currentActivity.getClass()), accountName, password);
            currentActivity.finish();
        }

        return null;
    }

    /**
     * Existence is judged by a cached token of authTokenType, so an account that is present but
     * has no such token goes through addAccountExplicitly again.
     */
    public static void addAccount(String accountName, String accountPassword, String authToken, String authTokenType) {
        Context context = ContextHolder.getInstance().getContext();
        final AccountManager accountManager = AccountManager.get(context);

        Account account = new Account(accountName, "com.epam.sec.account_type");
        boolean isAccountExist = false;
        String oldAuthToken = accountManager.peekAuthToken(account, authTokenType);
        if (!StringUtil.isEmpty(oldAuthToken)) {
            isAccountExist = true;
        }

        if (!isAccountExist) {
            Log.d(TAG, "finishLogin addAccountExplicitly");
            accountManager.addAccountExplicitly(account, accountPassword, null);
            accountManager.setAuthToken(account, authTokenType, authToken);
        } else {
            // For an existing account only the password changes; the cached token stays and the
            // authToken argument is not stored.
            Log.d(TAG, "finishLogin setPassword");
            accountManager.setPassword(account, accountPassword);
        }
        // Stored before Analytics.identify below, which reads the account name from preferences.
        setAccountName(accountName);
        ContentResolver.setIsSyncable(account, "com.epam.sec.ModelContentProvider", 1);
        ContentResolver.setSyncAutomatically(account, "com.epam.sec.ModelContentProvider", true);
        // Sync on the content authority is always turned on. A periodic sync is added only when
        // the setting asks for it, with the frequency taken as seconds by addPeriodicSync,
        // followed by an immediate refresh.
        boolean syncPeriodically = Settings.SyncPreference.isSyncPeriodically();
        if (syncPeriodically) {
            long syncFrequency = Settings.SyncPreference.getSyncFrequency();
            ContentResolver.addPeriodicSync(account, "com.epam.sec.ModelContentProvider", new Bundle(), syncFrequency);
            SyncAdapter.triggerRefresh();
        }
        Analytics.identify();
        Analytics.track("Pressed login", "Login");
    }

    /**
     * Remove invalid auth token for an existing account on the AccountManager. The account is specified by
     * the account name already stored at getAccountName()
     *
     * @param startLoginActivity if true then start login activity
     */
    public static void invalidateToken(boolean startLoginActivity) {
        Context context = ContextHolder.getInstance().getContext();
        final AccountManager accountManager = AccountManager.get(context);

        String accountName = getAccountName();
        String password = null;
        if (!StringUtil.isEmpty(accountName)) {
            Account account = new Account(accountName, "com.epam.sec.account_type");
            // Only the Full access token is looked up. The password is read whether or not a token
            // exists, so the login screen can be filled in.
            String authToken = accountManager.peekAuthToken(account, "Full access");
            password = accountManager.getPassword(account);
            if (!StringUtil.isEmpty(authToken)) {
                // Dropping the token from the cache makes the next getAuthToken peek come back
                // empty, which sends the user through login.
                accountManager.invalidateAuthToken("com.epam.sec.account_type", authToken);
            }
        }

        if (startLoginActivity) {
            // Uses the package launch intent as the screen to return to after login.
            startLoginActivity(getLaunchActivityIntent(context), accountName, password);
        }
    }

    /**
     * Local caches, the account name and the profile are cleared even when no account is stored.
     */
    public static void removeAccount() {
        Context context = ContextHolder.getInstance().getContext();
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount();
        if (account != null) {
            // removeAccount runs asynchronously with no callback, while sync is turned off for the
            // account right away.
            accountManager.removeAccount(account, null, null);
            ContentResolver.setIsSyncable(account, "com.epam.sec.ModelContentProvider", 0);
            ContentResolver.setSyncAutomatically(account, "com.epam.sec.ModelContentProvider", false);
            ContentResolver.removePeriodicSync(account, "com.epam.sec.ModelContentProvider", new Bundle());
        }
        SecContentProvider.cleanCache();
        ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();
        Analytics.track("Signed out");
        // Cleared late, after which getAccount returns null and getAuthToken finds no account.
        setAccountName(null);
        setUserInfo(new ContentValues());
    }

    private static void startLoginActivity(Intent currentActivityIntent, String accountName, String password) {
        Context context = ContextHolder.getInstance().getContext();
        Intent intent = new Intent(context, LoginActivity.class);
        // Needed because the activity is started from the ContextHolder context, which is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ACCOUNT_NAME", accountName);
        intent.putExtra("ACCOUNT_TYPE", "com.epam.sec.account_type");
        intent.putExtra("PASSWORD", password);
        intent.putExtra("PREVIOUS_ACTIVITY", currentActivityIntent);
        context.startActivity(intent);
    }


    /**
     * Rebuilds the Account from the saved name on each call; returns null when no name is stored.
     */
    public static Account getAccount() {
        String accountName = getAccountName();
        return StringUtil.isEmpty(accountName) ? null : new Account(accountName, "com.epam.sec.account_type");
    }

    public static String getAccountName() {
        return DefaultPreferenceHelper.getString(KEY_ACCOUNT_NAME, null);
    }

    public static void setAccountName(String accountName) {
        DefaultPreferenceHelper.set(KEY_ACCOUNT_NAME, accountName);
    }

    /**
     * Returns null when the package has no launcher activity, and that null then goes into
     * PREVIOUS_ACTIVITY.
     */
    public static Intent getLaunchActivityIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getLaunchIntentForPackage(Constants.PACKAGE_NAME);
    }
}
