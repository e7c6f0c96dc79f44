/*
 * Converts between dp and pixels using the system display density, and builds thumbnail URLs by
 * adding a rendition suffix with the target size to an image URL. The view overload takes that
 * size from the laid-out view, or from the image loader's size rules when the view has no size
 * yet.
 */
package com.epam.sec.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import by.istin.android.xcore.utils.StringUtil;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

public class ImageHelper {

	public static float convertDpToPixel(float dp) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Density is relative to the 160 dpi baseline, e.g. at densityDpi 320, 10 dp becomes 20
		// px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context){
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static String getThumbnailUrl(ImageView imageView, String url) {

		int width = imageView.getWidth();
		int height = imageView.getHeight();
		// Before layout the view reports 0; the loader then derives a size from the layout params
		// and its defaults, and a non-positive result leaves the original values, possibly 0x0, in
		// the URL.
		if (imageView.getWidth() <= 0 || imageView.getHeight() <= 0) {
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			ImageViewAware imageAware = new ImageViewAware(imageView);
			ImageSize imageSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(layoutParams.width, layoutParams.height));
			if (imageSize.getWidth() > 0 && imageSize.getHeight() > 0) {
				width = imageSize.getWidth();
				height = imageSize.getHeight();
			}
		}
		url = getThumbnailUrl(url, width, height);
		return url;

	}

	public static String getThumbnailUrl(String url,
			int width, int height) {
		if (!StringUtil.isEmpty(url)) {
			// E.g. "/img/a.png" at 200x100 becomes "/img/a.png.rend.200x100.img"; an empty or null
			// URL is returned unchanged.
			url += ".rend." + width + "x" + height + ".img";
		}
		return url;
	}

}
