/*
 * Loads tag definitions from the server through Service and keeps them in a map keyed by tag name,
 * with each tag given a colour string from the tags_colors resource in response order. Lookups and
 * the coloured Spannable builders read that map. Until a load with at least one tag has finished,
 * the map is null: name lookups return nothing and spans stay uncoloured. Tag strings are split on
 * a delimiter, ", " by default, and rejoined with a single space unless another delimiter is
 * given.
 */
package com.epam.sec.util;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;

import by.istin.android.xcore.ContextHolder;

import com.epam.sec.R;
import com.epam.sec.processor.TagsProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagsHelper {

	private static final String TAG = TagsHelper.class.getSimpleName();

	/**
	 * Volatile together with the double-checked lock in getInstance makes a fully built instance
	 * visible to other threads.
	 */
	private static volatile TagsHelper instance;

	public static class Tag {

		public String index;
		public String name;
		public String description;

		//additional field for multi-color displaying
		public String color;
	}

	/**
	 * Replaced as a whole by each non-empty response rather than merged, so tags missing from a
	 * later response disappear.
	 */
	private Map<String, Tag> mTags;

	private static TagsHelper getInstance() {
		if (instance == null) {
			synchronized (TagsHelper.class) {
				if (instance == null) {
					instance = new TagsHelper();
				}
			}
		}
		return instance;
	}

	private TagsHelper() {
	}

	/**
	 * A null token skips loading entirely.
	 */
	public void loadTags(String authToken) {
		if (authToken == null) {
			return;
		}
		Service tagsService = new Service(authToken);
		tagsService.exec(new Service.Callback() {
			@Override
			public void onFinish(Object result, Exception ex) {
				if (result != null) {
					// The processor registered under "core:tags:processor" is expected to return a
					// TagsResponse; any other type would fail this cast.
					TagsProcessor.TagsResponse response = (TagsProcessor.TagsResponse) result;
					processResponse(response);
				} else if (ex != null) {
					Log.e(TAG, "Cannot load tags", ex);
				}
			}
		}, false, 0, true, "core:tags:processor", Service.Type.GET, "/bin/epamsec/tags.json", new String[0]);
	}

	private void processResponse(TagsProcessor.TagsResponse response) {
		ContentValues[] responseTags = response.tags;
		// An empty response keeps the previously loaded map, or leaves it null.
		if (responseTags.length == 0) {
			return;
		}
		Resources resources = ContextHolder.getInstance().getContext().getResources();
		String[] displayedColors = resources.getStringArray(R.array.tags_colors);
		mTags = new HashMap<String, Tag>(responseTags.length);
		for (int i=0,k=0;i<responseTags.length;) {
			ContentValues tagValues = responseTags[i];
			// Colours cycle by position in the response, e.g. with five colours the sixth tag gets
			// colour 0 again.
			if (k >= displayedColors.length) {
				k = 0;
			}
			Tag displayedTag = new Tag();
			displayedTag.index = tagValues.getAsString("tag_index");
			displayedTag.name = tagValues.getAsString("tag_name");
			displayedTag.description = tagValues.getAsString("tag_description");
			displayedTag.color = displayedColors[k++];
			// A later tag with the same name overwrites the earlier one, and its colour index has
			// already advanced.
			mTags.put(displayedTag.name, displayedTag);
			i++;
		}
	}

	public List<Tag> getTagsByNames(String tags) {
		String[] tagsNames = TextUtil.strToArray(tags, ", ");
		return getTagsByNames(tagsNames);
	}

	public List<Tag> getTagsByNames(String tags, String delim) {
		String[] tagsNames = TextUtil.strToArray(tags, delim);
		return getTagsByNames(tagsNames);
	}

	public List<Tag> getTagsByNames(String[] tagsNames) {
		if (tagsNames == null) {
			return null;
		}
		List<Tag> result = new ArrayList<Tag>(tagsNames.length);
		for (int i=0;i<tagsNames.length;i++) {
			String tagName = tagsNames[i];
			Tag tag = getTagByName(tagName);
			// Unknown names are skipped, so the list can be shorter than the input and loses their
			// positions.
			if (tag != null) {
				result.add(tag);
			}
		}
		return result;
	}

	public Tag getTagByName(String tagName) {
		return mTags == null ? null : mTags.get(tagName);
	}

	public Spannable getSpannableForTags(String tags) {
		String[] tagsNames = TextUtil.strToArray(tags, ", ");
		return getSpannableForTags(tagsNames, " ");
	}

	public Spannable getSpannableForTags(String str, String tagDelim, String newDelim) {
		String[] tags = TextUtil.strToArray(str, tagDelim);
		return getSpannableForTags(tags, newDelim);
	}

	public Spannable getSpannableForTags(String[] tags) {
		return getSpannableForTags(tags, " ");
	}

	public Spannable getSpannableForTags(String[] tagsNames, String newDelim) {
		if (tagsNames == null) {
			return null;
		}
		String tags = TextUtil.arrayToStr(tagsNames, newDelim);
		Spannable spannable = new SpannableString(tags);
		int spanColorFrom = 0;
		int spanColorTo = 0;
		for (int i=0;i<tagsNames.length;i++) {
			String tagName = tagsNames[i];
			Tag tag = getTagByName(tagName);
			// Offsets advance for every name, known or not, so spans of later tags stay aligned
			// with their text even when an earlier tag is uncoloured.
			spanColorTo += tagName.length();
			if (tag != null) {
				// The stored colour string is parsed on every call rather than cached as an int.
				int tagColor = Color.parseColor(tag.color);
				BackgroundColorSpan myBackgroundColorSpan= new BackgroundColorSpan(tagColor);
				spannable.setSpan(myBackgroundColorSpan, spanColorFrom, spanColorTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			spanColorFrom += tagName.length() + newDelim.length();
			spanColorTo += newDelim.length();
		}
		return spannable;
	}

}
