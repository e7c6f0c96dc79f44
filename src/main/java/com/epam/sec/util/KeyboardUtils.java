/*
 * Shows and hides the soft keyboard for a view. Showing is posted to a handler so it runs later on
 * that handler's thread rather than at the moment of the call, while hiding happens immediately
 * using the view's window token.
 */
package com.epam.sec.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

	public static void showKeyboard(Handler handler, final View view, final Context ctx) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, 0);
			}
		});
	}

	public static void hideKeyboard(View view, Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token ties the request to the view's window; a view not attached to a window
		// has no token to pass.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
