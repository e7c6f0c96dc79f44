/*
 * Answers AccountManager requests for the app's accounts. If a token is cached, getAuthToken
 * returns it directly. Otherwise getAuthToken, like addAccount, returns an intent for
 * LoginActivity that carries the AccountAuthenticatorResponse, so the activity can report the
 * result back to the waiting caller. Feature queries always answer false, and property editing,
 * credential confirmation and credential updates throw.
 */
package com.epam.sec.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.epam.sec.ui.LoginActivity;

/**
 * Authenticator for the com.epam.sec.account_type accounts. Signing in always goes through
 * LoginActivity, which stores the account and its token (AuthHelper.addAccount).
 */
public class SecAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to build the LoginActivity intents and to reach AccountManager; it is held for the
     * authenticator's lifetime.
     */
    private final Context mContext;

    public SecAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(LoginActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
        // Passing the response lets LoginActivity complete the pending AccountManager request once
        // sign-in ends.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return createIntentBundle(intent);
    }

    /**
     * Answers with the stored token, or with the login screen prefilled with the stored password.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        AccountManager accountManager = AccountManager.get(mContext);
        // peekAuthToken only reads the cached token and does no network work; TextUtils.isEmpty
        // treats a missing (null) and an empty token alike, so both fall through to the login
        // intent.
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        if (!TextUtils.isEmpty(authToken)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(LoginActivity.ARG_ACCOUNT_NAME, account.name);
        intent.putExtra(LoginActivity.ARG_ACCOUNT_TYPE, account.type);
        // AccountManager returns null here when no password is stored, in which case the extra is
        // null and the login screen is not prefilled.
        intent.putExtra(LoginActivity.ARG_PASSWORD, accountManager.getPassword(account));
        intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return createIntentBundle(intent);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No separate label is kept, so the token type string itself is shown.
        return authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query answers false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps the intent under KEY_INTENT, the key from which AccountManager takes the activity to
     * launch; both addAccount and getAuthToken answer this way.
     */
    private static Bundle createIntentBundle(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
