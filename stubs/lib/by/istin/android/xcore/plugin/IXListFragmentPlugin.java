// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.plugin;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;

import by.istin.android.xcore.fragment.XListFragment;

/**
 * Hook into every XListFragment: called when its adapter is built and when its request is done.
 */
public interface IXListFragmentPlugin {

    void createAdapter(XListFragment fragment, SimpleCursorAdapter adapter, FragmentActivity activity, Cursor cursor);

    void onStatusResultReceiverDone(XListFragment fragment, Bundle resultData);
}
