/*
 * Lets the image loader place a loaded image into one of the four compound drawables of a TextView
 * instead of an ImageView. The view is held weakly, and every method first resolves it, so a view
 * that has been garbage-collected makes the setters return false and the id fall back to this
 * wrapper's own hash. The reported size is the fixed width and height given at construction, and
 * the scale type is always FIT_INSIDE.
 */
package com.epam.sec.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class CompoundDrawableImageAware implements ImageAware {

	/**
	 * The constant order must stay left, top, right, bottom, because setImageDrawable uses the
	 * ordinal as the index into the array from getCompoundDrawables, which has that order.
	 */
	public static enum CompoundDrawableType {
		
		LEFT,
		TOP,
		RIGHT,
		BOTTOM;
		
	}

	protected final int width;
	protected final int height;

	protected final CompoundDrawableType compoundDrawableType;
	/**
	 * Weak, so a pending load does not keep a destroyed view alive; isCollected reports true once
	 * it has been cleared.
	 */
	protected final Reference<TextView> textViewRef;

	public CompoundDrawableImageAware(TextView textView, CompoundDrawableType compoundDrawableType, int width, int height) {
		this.textViewRef = new WeakReference<TextView>(textView);
		this.compoundDrawableType = compoundDrawableType;
		this.width = width;
		this.height = height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public ViewScaleType getScaleType() {
		return ViewScaleType.FIT_INSIDE;
	}


	@Override
	public TextView getWrappedView() {
		return textViewRef.get();
	}

	@Override
	public boolean isCollected() {
		return textViewRef.get() == null;
	}

	@Override
	public int getId() {
		TextView textView = textViewRef.get();
		return textView == null ? super.hashCode() : textView.hashCode();
	}

	@Override
	public boolean setImageDrawable(Drawable drawable) {
		boolean isSet = false;
		TextView textView = textViewRef.get();
		if (textView != null) {
			Drawable[] cds = textView.getCompoundDrawables();
			// Only the chosen slot is replaced; the other three existing drawables are passed back
			// unchanged.
			cds[compoundDrawableType.ordinal()] = drawable;
			textView.setCompoundDrawablesWithIntrinsicBounds(cds[0], cds[1], cds[2], cds[3]);
			isSet = true;
		}
		return isSet;
	}

	@Override
	public boolean setImageBitmap(Bitmap bitmap) {
		TextView textView = textViewRef.get();
		// The bitmap is wrapped with the view's resources so its density matches the display;
		// nothing is created when the view is gone.
		return textView == null ? false : setImageDrawable(new BitmapDrawable(textView.getResources(), bitmap));
	}

}
