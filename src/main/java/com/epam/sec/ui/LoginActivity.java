/*
 * Signs a user in against the server and registers the result as an Android account, then hands
 * control to the screen that asked for login. The work is a chain of callbacks: loginUser starts
 * AuthHelper.loginUser, onLoginSuccess keeps the token in mAuthToken and asks for the user info,
 * and onGetUserInfoSuccess stores that info and calls finishLogin with the kept token. Either
 * error callback ends the chain and re-enables the button. Started with the sign-out flag, the
 * screen first removes the stored account on a background thread; otherwise it prefills the fields
 * from the intent.
 */
package com.epam.sec.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import by.istin.android.xcore.utils.StringUtil;

import com.epam.sec.R;
import com.epam.sec.authenticator.AuthHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The Login Activity.</br>
 * Logs the user in, loads the user info and adds the account.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements AuthHelper.OnLoginFinishedListener, AuthHelper.OnGetUserInfoFinishedListener {
    /**
     * PARAM_USER_PASS - bundle parameter name.
     */
    public static final String PARAM_USER_PASS = "USER_PASS";
    /**
     * ARG_ACCOUNT_NAME - bundle parameter name.
     */
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    /**
     * ARG_ACCOUNT_TYPE - bundle parameter name.
     */
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    /**
     * ARG_AUTH_TYPE - bundle parameter name.
     */
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";

    /**
     * ARG_PASSWORD - bundle parameter name.
     */
    public static final String ARG_PASSWORD = "PASSWORD";

    /**
     * ARG_SIGN_OUT - bundle parameter name.
     */
    public static final String ARG_SIGN_OUT = "SIGN_OUT";

    /**
     * ARG_PREVIOUS_ACTIVITY_INTENT - bundle parameter name.
     */
    public static final String ARG_PREVIOUS_ACTIVITY_INTENT = "PREVIOUS_ACTIVITY";

    private static final String TAG = LoginActivity.class.getSimpleName();

    private Button mLoginButton;

    private EditText mUserNameEditText;
    private EditText mPasswordEditText;

    private TextView mErrorMessageTextView;

    private AccountManager mAccountManager;

    /**
     * Set in onLoginSuccess and read only after the user info arrives, so finishLogin depends on
     * onLoginSuccess having run first.
     */
    private String mAuthToken;

    private String mAccountType;

    private String mAuthTokenType;

    /**
     * Where the user is sent after a successful login; taken from the intent or, failing that,
     * from AuthHelper's launch intent.
     */
    private Intent mCallingActivityIntent;

    private boolean isServiceWork = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to the
        // views this activity inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mUserNameEditText = (EditText) findViewById(R.id.login_user_name);
        mPasswordEditText = (EditText) findViewById(R.id.login_password);
        mErrorMessageTextView = (TextView) findViewById(R.id.login_error_message);

        mAccountManager = AccountManager.get(getBaseContext());
        mAccountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
        // Missing extras fall back to fixed defaults, so both fields are non-null for the rest of
        // the flow.
        if (mAccountType == null) {
            mAccountType = "com.epam.sec.account_type";
        }

        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (mAuthTokenType == null) {
            mAuthTokenType = "Full access";
        }

        // On sign-out the account removal runs off the main thread, and the fields are not
        // prefilled from the intent.
        if (getIntent().getBooleanExtra(ARG_SIGN_OUT, false)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    AuthHelper.removeAccount();
                    return null;
                }
            }.execute();
        } else {
            String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
            String password = getIntent().getStringExtra(ARG_PASSWORD);
            if (!StringUtil.isEmpty(accountName)) {
                mUserNameEditText.setText(accountName);
            }
            if (!StringUtil.isEmpty(password)) {
                mPasswordEditText.setText(password);
            }
        }
        mCallingActivityIntent = getIntent().getParcelableExtra(ARG_PREVIOUS_ACTIVITY_INTENT);
        if (mCallingActivityIntent == null) {
            mCallingActivityIntent = AuthHelper.getLaunchActivityIntent(this);
        }
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginUser();
            }
        });
        // Any edit to either field clears the error icons and message, so the marks of a failed
        // attempt vanish as soon as the user starts correcting.
        mUserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideErrorMessage();
            }
        });
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideErrorMessage();
            }
        });
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key event and the soft keyboard's Done action go through
                // performClick, so submitting from the keyboard takes the same path as tapping the
                // button; other actions return false and are left to the default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    mLoginButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void loginUser() {
        hideErrorMessage();
        String userName = mUserNameEditText.getText().toString();
        String userPass = mPasswordEditText.getText().toString();
        // Both fields must be non-empty; otherwise only a toast is shown and no request starts, so
        // the progress view stays hidden.
        if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(userPass)) {
            showProgress();
            // Only the part before the first @ is sent as the user name, so name@host logs in as
            // name; finishLogin later reads the field again, so the account is saved under the
            // full text as typed.
            if (userName.contains("@")) {
                userName = userName.split("@")[0];
            }
            AuthHelper.loginUser(getApplicationContext(), userName, userPass, mAuthTokenType, this);
        } else {
            Toast.makeText(this, R.string.credentials_empty, Toast.LENGTH_SHORT).show();
        }
    }

    private void finishLogin(String authToken) {
        Log.d(TAG, "finishLogin");
        String accountName = mUserNameEditText.getText().toString();
        String accountPassword = mPasswordEditText.getText().toString();
        AuthHelper.addAccount(accountName, accountPassword, authToken, mAuthTokenType);
        final Bundle data = new Bundle();
        data.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        data.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
        data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        data.putString(PARAM_USER_PASS, accountPassword);
        final Intent res = new Intent();
        res.putExtras(data);
        // Passing the extras to setAccountAuthenticatorResult lets AccountAuthenticatorActivity
        // deliver them to the AccountManager request that opened this screen when finish() runs;
        // setResult covers callers that used startActivityForResult.
        setAccountAuthenticatorResult(res.getExtras());
        setResult(RESULT_OK, res);
        if (mCallingActivityIntent != null) {
            ComponentName component = mCallingActivityIntent.getComponent();
            // If the saved intent points back at this login screen, the launch intent is started
            // instead, so a successful login does not reopen the login form.
            if (component != null && LoginActivity.class.getName().equals(component.getClassName())) {
                startActivity(AuthHelper.getLaunchActivityIntent(getApplicationContext()));
            } else {
                startActivity(mCallingActivityIntent);
            }
        }
        hideProgress();
        finish();
    }

    @Override
    public void onLoginError(Exception e) {
        // The exception itself is not shown; the user sees only the error icons and message, and
        // the button is enabled again for another try.
        showErrorMessage();
        hideProgress();
    }

    private void showErrorMessage() {
        mUserNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
        mPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
        mErrorMessageTextView.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage() {
        mUserNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mErrorMessageTextView.setVisibility(View.GONE);
    }

    @Override
    public void onLoginSuccess(String accessToken) {
        mAuthToken = accessToken;
        // Passing this as listener continues the chain in onGetUserInfoSuccess or
        // onGetUserInfoError; the progress view stays up meanwhile.
        AuthHelper.saveUserInfo(accessToken, this);
    }

    @Override
    public void onGetUserInfoError(Exception e) {
        // Unlike a login failure, this shows the exception's own message in a toast and leaves the
        // error marks hidden.
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        hideProgress();
    }

    @Override
    public void onGetUserInfoSuccess(ContentValues contentValues) {
        AuthHelper.setUserInfo(contentValues);
        // Uses the token saved in onLoginSuccess, since this callback receives only the user info.
        finishLogin(mAuthToken);
    }

    public void hideProgress() {
        // Both views are looked up on each call and null-checked, so a layout without the progress
        // view still works; the button is found by id again rather than through mLoginButton.
        View progressView = findViewById(getProgressViewId());
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        Button submitButton = (Button)findViewById(R.id.login_button);
        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
    }

    /**
     * Subclasses can override this to point showProgress and hideProgress at a different progress
     * view.
     */
    protected int getProgressViewId() {
        return android.R.id.progress;
    }

    public void showProgress() {
        View progressView = findViewById(getProgressViewId());
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        // Disabling the button stops taps from starting a second login until hideProgress
        // re-enables it.
        Button submitButton = (Button)findViewById(R.id.login_button);
        if (submitButton != null) {
            submitButton.setEnabled(false);
        }
    }
}
