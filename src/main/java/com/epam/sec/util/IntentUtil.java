/*
 * Builds and starts view, send and open intents for map locations, social profiles, email and
 * arbitrary URIs. Each entry point returns quietly on empty input, then funnels into openUri,
 * which uses createIntent to assemble the intent and startActivity to launch it. createIntent
 * guesses a MIME type from the URI path when none is given, and adds NEW_TASK for non-Activity
 * contexts. startActivity launches only if some app resolves the intent, always through a chooser.
 */
package com.epam.sec.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLConnection;
import java.util.List;

public class IntentUtil {

	private static final String TAG = IntentUtil.class.getSimpleName();

	public static void viewGeo(Context context, String latitude,
			String longitude, String label) {
		if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
			return;
		}
		// E.g. latitude "53.9" and longitude "27.5" give "geo:53.9,27.5".
		String format = "geo:" + latitude + "," + longitude;
		Uri uri = Uri.parse(format);
		viewUri(context, uri);
	}
	
	public static void viewSkype(Context context, String skypeId) {
		if (TextUtils.isEmpty(skypeId)) {
			return;
		}
		String format;
		// Values that are already links or skype URIs pass through as they are; a bare id such as
		// "user1" becomes "skype:user1".
		if (skypeId.startsWith("http") || skypeId.startsWith("skype:")) {
			format = skypeId;
		} else {
			format = "skype:" + skypeId;
		}
		Uri uri = Uri.parse(format);
		viewUri(context, uri);
	}
	
	public static void viewTwitter(Context context, String twitterId) {
		if (TextUtils.isEmpty(twitterId)) {
			return;
		}
		String format;
		if (twitterId.startsWith("http")) {
			format = twitterId;
		} else {
			format = "https://twitter.com/" + twitterId;
		}
		Uri uri = Uri.parse(format);
		viewUri(context, uri);
	}
	
	public static void viewFacebook(Context context, String facebookId) {
		if (TextUtils.isEmpty(facebookId)) {
			return;
		}
		String format;
		if (facebookId.startsWith("http")) {
			format = facebookId;
		} else {
			format = "http://fb.com/" + facebookId;
		}
		Uri uri = Uri.parse(format);
		viewUri(context, uri);
	}
	
	public static void viewLinkedIn(Context context, String linkedinId) {
		if (TextUtils.isEmpty(linkedinId)) {
			return;
		}
		String format;
		if (linkedinId.startsWith("http")) {
			format = linkedinId;
		} else {
			format = "http://www.linkedin.com/in/" + linkedinId;
		}
		Uri uri = Uri.parse(format);
		viewUri(context, uri);
	}

	public static void sendEmail(Context context, String sendTo) {
		// A single address is wrapped into a one-element array, with no subject or body.
		sendEmail(context, new String[]{sendTo}, null, null);
	}
	
	public static void sendEmail(Context context, String[] sendTo,
			String subject, String text) {
		// Only the first recipient is checked for emptiness; later entries are passed on as they
		// are.
		if (sendTo == null || sendTo.length == 0 || TextUtils.isEmpty(sendTo[0])) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This MIME type narrows the chooser to apps that handle email messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(context, intent);
	}

	public static void viewUri(Context context, Uri uri) {
		viewUri(context, uri, null);
	}

	public static void viewUri(Context context, Uri uri, String mimeType) {
		openUri(context, Intent.ACTION_VIEW, uri, mimeType);
	}

	public static void openUri(Context context, String action, Uri uri,
			String mimeType) {
		startActivity(context,
				createIntent(context, action, uri, mimeType));
	}

	/**
	 * Both checks throw IllegalArgumentException rather than returning null, so callers always get
	 * a usable intent or an exception.
	 */
	public static Intent createIntent(Context context, String action, Uri uri,
			String mimeType) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		if (uri == null) {
			throw new IllegalArgumentException("filePath cannot be null");
		}
		Log.v(TAG, String.format(
				"Trying to open uri with path=%s and mimeType=%s", uri, mimeType));

		boolean isActivity = false;
		if (context instanceof Activity) {
			isActivity = true;
		}

		if (TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(uri.getPath())) {
			// The type is guessed from the path's file extension, e.g. a path ending in ".pdf"
			// gives "application/pdf"; an unknown extension leaves it null.
			mimeType = URLConnection.guessContentTypeFromName(uri.getPath());
		}

		if (!TextUtils.isEmpty(mimeType)) {
			Log.v(TAG, "We guessed that mime type is " + mimeType);
		}

		Intent intent = new Intent(action);
		if (!isActivity) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (!TextUtils.isEmpty(mimeType)) {
			// setDataAndType is used because setData on its own clears any type, and setType
			// clears the data.
			intent.setDataAndType(uri, mimeType);
		} else {
			intent.setData(uri);
		}
		return intent;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the check to activities that startActivity itself could
		// resolve for an implicit intent.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	/**
	 * Returns false and logs instead of letting startActivity throw when no app can handle the
	 * intent.
	 */
	public static boolean startActivity(Context context, Intent intent) {
		if (isIntentAvailable(context, intent)) {
			final Intent chooser = Intent.createChooser(intent, null);
			if (!(context instanceof Activity)) {
				// The chooser is the intent actually launched, so it needs its own NEW_TASK flag
				// when the context is not an Activity.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(chooser);
			return true;
		} else {
			Log.w(TAG, String.format(
					"Cannot find application to open path=%s and mimeType=%s",
					intent.getData(), intent.getType()));
			return false;
		}
	}

}
