// Stand-in for the old support library's LinearLayoutICS, written from this app's callers: a plain LinearLayout.
package android.support.v7.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutICS extends LinearLayout {

    public LinearLayoutICS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
