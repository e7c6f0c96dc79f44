// Stand-in for the by.istin.android.xcore library, written from this app's callers.
package by.istin.android.xcore.model;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor handed out by CursorModelLoader.
 */
public class CursorModel extends CursorWrapper {

    public interface CursorModelCreator {

        /** Wraps the cursor unchanged. */
        CursorModelCreator DEFAULT = new CursorModelCreator() {
            @Override
            public CursorModel create(Cursor cursor) {
                return new CursorModel(cursor);
            }
        };

        CursorModel create(Cursor cursor);
    }

    public CursorModel(Cursor cursor) {
        super(cursor);
    }
}
