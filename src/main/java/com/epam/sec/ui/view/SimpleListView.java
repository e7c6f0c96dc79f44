/*
 * Lays out one child per adapter item inside a linear layout, with no view recycling, and reports
 * taps on a child to an OnItemClickListener with the child's position and item id. Adapter changes
 * only set mDataChanged and request a layout; the next onMeasure rebuilds every child from the
 * adapter before measuring. The data set observer is registered while the view is attached and has
 * an adapter, and it is dropped on detach or when the adapter is replaced.
 */
package com.epam.sec.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v7.internal.widget.LinearLayoutICS;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

public class SimpleListView extends LinearLayoutICS {

    static public interface OnItemClickListener {
        void onItemClick(SimpleListView parent, View view, int position, long id);
    }


    protected Adapter mAdapter;

    protected OnItemClickListener mOnItemClickListener;
    protected AdapterDataSetObserver mDataSetObserver;

    /**
     * Both callbacks put off the rebuild until the next measure pass, so several changes made
     * before one layout lead to a single rebuild.
     */
    class AdapterDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            mDataChanged = true;
            requestLayout();

        }


        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataChanged = true;
            requestLayout();
        }
    }

    /**
     * Starts as true so the first measure builds the children.
     */
    boolean mDataChanged = true;

    public SimpleListView(Context context) {
        super(context, null);
    }

    public SimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Discards every child and asks the adapter for a fresh view at each position, passing no
     * convertView; with no adapter, the existing children stay and only the flag is cleared.
     */
    protected void changeView() {
        if (mAdapter != null) {
            removeAllViews();
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                View view = mAdapter.getView(i, null, this);
                // The click handler reads this tagged position back to look up the item id.
                view.setTag(i);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer position = (Integer) v.getTag();
                        if (position != null) {
                            performItemClick(v, position, mAdapter.getItemId(position));
                        }
                    }
                });
                addView(view, i);
            }
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rebuilding here means the new children are measured in this same pass.
        if (mDataChanged) {
            changeView();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(Adapter adapter) {
        // detach the observer from the previous adapter before switching
        unregisterDataSetObserver();
        mAdapter = adapter;
        registerDataSetObserver();
        mDataChanged = true;
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        if (!isClickable()) {
            setClickable(true);
        }
        mOnItemClickListener = l;
    }


    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public boolean performItemClick(View view, int position, long id) {
        boolean result = false;
        // Returns true only when a listener received the click.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, view, position, id);
            result = true;
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the unregister in onDetachedFromWindow, so the adapter drops this view's
        // observer while the view is detached; changes missed meanwhile are rebuilt now.
        registerDataSetObserver();
        mDataChanged = true;
        requestLayout();
    }

    protected void registerDataSetObserver() {
        // The null check stops a second observer being registered, for example when the view is
        // attached after setAdapter has already registered one.
        if (mAdapter != null && mDataSetObserver == null) {
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
    }

    protected void unregisterDataSetObserver() {
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterDataSetObserver();
    }
}
