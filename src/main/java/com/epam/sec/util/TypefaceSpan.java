/*
 * Applies a typeface loaded from the app's assets to text as a metric-affecting span, so both
 * measuring and drawing use it. Each constructor call checks a process-wide map keyed by file name
 * while holding its lock, and loads the asset only when the name is missing. Later spans for the
 * same name reuse that Typeface. Both framework hooks call one private method that sets the
 * typeface and adds subpixel rendering.
 */
package com.epam.sec.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a font from assets/fonts/. Typefaces are cached, since a span is made for every title
 * change.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Shared by all instances for the life of the process and never cleared, so one Typeface stays
     * loaded for each distinct file name.
     */
    private static final Map<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

    private final Typeface mTypeface;

    /**
     * The lookup and the insert run under the same lock, so a name is loaded once even if several
     * spans are built at the same moment. The asset path is "fonts/" plus the name, for example
     * "Title.ttf" becomes "fonts/Title.ttf".
     */
    public TypefaceSpan(Context context, String typefaceFileName) {
        synchronized (sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(typefaceFileName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + typefaceFileName);
                sTypefaceCache.put(typefaceFileName, typeface);
            }
            mTypeface = typeface;
        }
    }

    /**
     * Measuring with the same typeface used for drawing keeps the measured widths in line with the
     * drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(TextPaint paint) {
        // The subpixel flag is OR-ed into the existing flags, so flags already set on the paint
        // are kept.
        paint.setTypeface(mTypeface);
        // Subpixel rendering keeps the custom font's spacing smooth.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
