/*
 * Gives each tag name a background colour from the app's tags_colors resource and builds a
 * Spannable in which each tag's text carries its colour. Colours are handed out in resource order
 * the first time a tag is asked for, wrapping around when they run out. The assignment is kept in
 * the singleton for the life of the process, so a tag keeps its colour across calls. Input tags
 * are split on ", " and rejoined with single spaces.
 */
package com.epam.sec.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import by.istin.android.xcore.ContextHolder;

import com.epam.sec.R;

import java.util.Hashtable;

public final class TagsColoringSupport {

	private static final String DEFAULT_INPUT_DELIM = ", ";
	private static final String DEFAULT_OUTPUT_DELIM = " ";

	private static TagsColoringSupport instance;

	/**
	 * Synchronized lazy creation, which also defers reading the colour resource until first use.
	 */
	public static synchronized TagsColoringSupport getInstance() {
		if (instance == null) {
			instance = new TagsColoringSupport();
		}
		return instance;
	}

	private final ColorsBundle colorsBundle = new ColorsBundle();
	/**
	 * Hashtable synchronizes each get and put, but getColor's check-then-put is not atomic as a
	 * whole.
	 */
	private final Hashtable<String, Integer> assignedColors = new Hashtable<String, Integer>();

	private TagsColoringSupport() {
	}

	public static String[] tagsToArray(String tags) {
		return TextUtil.strToArray(tags, DEFAULT_INPUT_DELIM);
	}

	/**
	 * E.g. with three colours, tags requested in the order a, b, c, d get colours 0, 1, 2, 0, and
	 * a later request for b still returns colour 1.
	 */
	public int getColor(String tag) {
		Integer value = assignedColors.get(tag);
		if (value == null) {
			value = colorsBundle.getNextColor();
			assignedColors.put(tag, value);
		}
		return value;
	}

	public Spannable getSpannableForTags(String tags) {
		String[] tagsArray = tagsToArray(tags);
		return getSpannableForTags(tagsArray, DEFAULT_OUTPUT_DELIM);
	}

	/**
	 * Offsets advance by each tag's length plus the delimiter length, matching text in which
	 * newDelim sits between tags, e.g. ["ab","c"] with " " gives "ab c", with spans 0–2 and 3–4.
	 */
	private Spannable getSpannableForTags(String[] tags, String newDelim) {
		if (tags == null) {
			return null;
		}
		String tagsNames = TextUtil.arrayToStr(tags, newDelim);
		Spannable spannable = new SpannableString(tagsNames);
		int spanColorFrom = 0;
		int spanColorTo = 0;
		for (String tag: tags) {
			int tagColor = getColor(tag);
			BackgroundColorSpan myBackgroundColorSpan= new BackgroundColorSpan(tagColor);
			spanColorTo += tag.length();
			spannable.setSpan(myBackgroundColorSpan, spanColorFrom, spanColorTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanColorFrom += tag.length() + newDelim.length();
			spanColorTo += newDelim.length();
		}
		return spannable;
	}

	private static class ColorsBundle {

		/**
		 * Loaded once per bundle, which needs ContextHolder to hold a context before the singleton
		 * is first created.
		 */
		private final int[] mColors = loadColors();
		private int index;

		public int getNextColor() {
			if (index >= mColors.length) {
				index = 0;
			}
			return mColors[index++];
		}

		private static int[] loadColors() {
			Context context = ContextHolder.getInstance().getContext();
			String[] displayedColors = context.getResources().getStringArray(R.array.tags_colors);
			int[] colors = new int[displayedColors.length];
			for(int i=0;i<colors.length;i++) {
				String colorValue = displayedColors[i];
				// Color.parseColor accepts forms such as "#RRGGBB" and throws
				// IllegalArgumentException for an unknown string.
				colors[i] = Color.parseColor(colorValue);
			}
			return colors;
		}

	}


}
