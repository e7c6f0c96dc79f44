/*
 * Downloads a file named after the last path segment of its URL into the app's external Downloads
 * folder, or opens it at once if a file of that name is already there. The receiver half reacts to
 * DownloadManager broadcasts. On completion it looks up the download by id and opens the local
 * file with the reported media type. On a notification click it shows the system downloads list.
 * Opening always goes through IntentUtil.viewUri.
 */
package com.epam.sec.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.epam.sec.R;

import java.io.File;

public class DownloadHelper extends BroadcastReceiver {

	private static final String TAG = DownloadHelper.class.getSimpleName();

	public static void downloadFile(Context ctx, String url,
			String title, String description) {

		Log.v(TAG, "Trying to download file with URL: " + url);

		// Get filename
		String tempFileName;
		if (url.contains("?")) {
			tempFileName = url.substring(
					url.lastIndexOf("/", url.indexOf("?")) + 1, url.indexOf("?"));
		} else {
			tempFileName = url.substring(url.lastIndexOf("/") + 1);
		}

		// Check for existing file
		File tempFile = new File(
				ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
				tempFileName);

		// Existence is checked by name only, so two URLs ending in the same file name share one
		// local file and the second is never downloaded.
		if (tempFile.exists()) {
			IntentUtil.viewUri(ctx, Uri.fromFile(tempFile), null);
		} else {
			Toast.makeText(ctx,
					ctx.getString(R.string.starting_file_downloading, title),
					Toast.LENGTH_SHORT).show();

			// Start a download
			DownloadManager.Request r = new DownloadManager.Request(
					Uri.parse(url));
			// The destination is the same directory and name checked above, so a later call with
			// this URL finds the finished file and opens it.
			r.setDestinationInExternalFilesDir(ctx,
					Environment.DIRECTORY_DOWNLOADS, tempFileName);
			r.setTitle(title);
			r.setDescription(description);
			DownloadManager dm = (DownloadManager) ctx
					.getSystemService(Context.DOWNLOAD_SERVICE);
			dm.enqueue(r);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			DownloadManager dm = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			// A missing id extra makes the query filter on -1.
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Cursor c = dm.query(
					new DownloadManager.Query().setFilterById(downloadId));

			// Only the first row is read; the cursor is closed whether or not a row was found.
			if (c.moveToFirst()) {
				int status = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reason = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_REASON));
				String mediaType = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
				String localUri = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					IntentUtil.viewUri(context, Uri.parse(localUri), mediaType);
				} else {
					// Failed downloads are only logged with DownloadManager's reason code; the
					// user is not notified here.
					Log.e(TAG, "Cannot download file. Reason code="
							+ reason);
				}
			}
			c.close();

		} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED
				.equals(action)) {
			Intent downloadsIntent = new Intent(
					DownloadManager.ACTION_VIEW_DOWNLOADS);
			// Needed because a receiver's context is not an Activity, so a new task must be
			// requested to start one.
			downloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(downloadsIntent);
		}
	}

}
