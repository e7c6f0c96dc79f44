/*
 * Draws a time scale in a column agendaWidth pixels wide, to the left of a single hosted list, and
 * lines up hour labels and quarter-hour dashes with the list's scroll position. The constructor
 * reads styled sizes and paints and works out the dash coordinates ahead of time. onFinishInflate
 * finds the list and repaints the column on every scroll. Each draw asks the AgendaAdapter for the
 * start time of the first visible row and places that hour against the row's top. It then steps
 * down one hour at a time until it passes the bottom edge, and finally marks the current time.
 */
package com.epam.sec.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.epam.sec.Constants;
import com.epam.sec.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AgendaTimeView extends ViewGroup {

    public final static int NUMBER_OF_QUARTER_DASHES = 2;
    /**
     * Length of the " AM" or " PM" tail at the end of "h a" output, space included; for example,
     * "11 PM" splits into "11" for the hour paint and " PM" for the am/pm paint.
     */
    public final static int AM_PM_LENGTH = 3;
    /**
     * One static Date is reused for every label formatted in dispatchDraw, instead of creating one
     * per hour.
     */
    public final static Date TMP_DATE = new Date();
    /**
     * The order of these attributes fixes the indices applyTextStyle reads: 0 is textSize and 1 is
     * textColor; textStyle at 2 is not read there.
     */
    public final static int[] ATTRS_TEXT_APPEARANCE = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.textStyle
    };

    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("h a", Locale.US);

    static {
        // Uses the same zone as cal, so each formatted label agrees with the hour cal reports.
        DATE_FORMAT.setTimeZone(Constants.TIME_ZONE_MINSK);
    }

    /**
     * Gives the start time, in epoch milliseconds, of the row at a list position; dispatchDraw
     * asks only for the first visible position.
     */
    public static interface AgendaAdapter {
        public long getStartTime(int position);
    }

    /**
     * Vertical pixels that one hour takes in the list; every label and dash position comes from
     * it.
     */
    private final float hourHeight;
    /**
     * Pixels per minute; with an hourHeight of 120px this is 2px.
     */
    private final float minuteHeight;
    private final float hourLineBottomPadding;

    private int rightOffset;
    private int hourTextOffset;
    private float hourDashWidth;
    private float halfHourDash[];
    private Calendar cal;
    private ListView agendaListView;
    private AgendaAdapter agendaAdapter;
    private int agendaWidth;

    private float[] quarterDashes;
    private Paint quartersMarkerPaint;
    private Paint halfHourMarkerPaint;
    private TextPaint hourTextPaint;
    private TextPaint amPmTextPaint;
    private final Rect hourBounds;
    private final Rect amPmBounds;
    private Paint currentTimePaint;
    private float currentTimeLineThickness;

    public AgendaTimeView(Context context) {
        this(context, null);
    }

    public AgendaTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.agendaTimeViewStyle);
    }

    public AgendaTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        quartersMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        halfHourMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Two dashes of four floats each (x0, y0, x1, y1), the layout Canvas.drawLines expects.
        quarterDashes = new float[NUMBER_OF_QUARTER_DASHES * 4];
        halfHourDash = new float[4];
        hourBounds = new Rect();
        amPmBounds = new Rect();

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AgendaTimeView, defStyle, 0);
        // Must be read before prepareMinuteDashes, which measures the dashes' right end from
        // agendaWidth.
        agendaWidth = array.getDimensionPixelSize(R.styleable.AgendaTimeView_agendaWidth, 0);

        hourHeight = array.getDimension(R.styleable.AgendaTimeView_hourHeight, 0);

        minuteHeight = hourHeight / 60F;

        // Spacing of the quarter hours; for 120px per hour this is 30px.
        float quarterMarkersHeight = hourHeight / 4F;

        hourTextOffset = array.getDimensionPixelOffset(R.styleable.AgendaTimeView_hourTextOffset, 0);

        float quarterDashWidth = array.getDimension(R.styleable.AgendaTimeView_quarterDashWidth, 0);

        float halfHourDashWidth = array.getDimension(R.styleable.AgendaTimeView_halfHourDashWidth, 0);

        float minuteDashThickness = array.getDimension(R.styleable.AgendaTimeView_minuteDashThickness, 0);
        rightOffset = array.getDimensionPixelSize(R.styleable.AgendaTimeView_rightOffset, 0);
        hourLineBottomPadding = array.getDimension(R.styleable.AgendaTimeView_hourLineBottomPadding, 0);
        hourDashWidth = array.getDimension(R.styleable.AgendaTimeView_hourDashWidth, 0);

        quartersMarkerPaint.setColor(array.getColor(R.styleable.AgendaTimeView_quartersMarkerColor, Color.WHITE));
        quartersMarkerPaint.setStrokeWidth(minuteDashThickness);

        halfHourMarkerPaint.setColor(array.getColor(R.styleable.AgendaTimeView_halfHourMarkerColor, Color.WHITE));
        halfHourMarkerPaint.setStrokeWidth(minuteDashThickness);

        // Dash positions are relative to an hour line, so dispatchDraw translates the canvas to
        // each hour instead of recomputing them.
        prepareMinuteDashes(quarterMarkersHeight, quarterDashWidth, halfHourDashWidth, rightOffset);

        // Reused across draws; dispatchDraw overwrites its time on every frame.
        cal = Calendar.getInstance(Constants.TIME_ZONE_MINSK);

        applyTextStyle(context, array);
        applyCurrentTimeLineStyle(array);

        array.recycle();
    }

    protected void applyCurrentTimeLineStyle(TypedArray array) {
        currentTimePaint.setColor(array.getColor(R.styleable.AgendaTimeView_currentTimeLineColor, Color.BLACK));
        // This thickness also sizes the marker circle, whose radius is twice this value.
        currentTimeLineThickness = array.getDimension(R.styleable.AgendaTimeView_currentTimeLineThickness, 1F);
        currentTimePaint.setStrokeWidth(currentTimeLineThickness);
    }

    protected void applyTextStyle(Context context, TypedArray array) {
        TypedArray a;

        int hourTextAppearance = array.getResourceId(R.styleable.AgendaTimeView_hourTextAppearance,
                android.R.style.TextAppearance_Small);
        // A second TypedArray is resolved from the text appearance style and read with the
        // ATTRS_TEXT_APPEARANCE indices.
        a = context.obtainStyledAttributes(hourTextAppearance, ATTRS_TEXT_APPEARANCE);
        float hourTextSize = a.getDimension(0, 0);
        int textColor = a.getColor(1, 0);

        hourTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // The hour text paint also strokes the hour dash in dispatchDraw, so its stroke width is
        // the hour dash thickness.
        hourTextPaint.setStrokeWidth(array.getDimension(R.styleable.AgendaTimeView_hourDashThickness, 0));

        hourTextPaint.setTextSize(hourTextSize);
        hourTextPaint.setColor(textColor);
        // Loaded from the app assets and shared by both text paints.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamHTF-Book.otf");
        hourTextPaint.setTypeface(myTypeface);
        a.recycle();

        int amPmTextAppearance = array.getResourceId(R.styleable.AgendaTimeView_amPmTextAppearance,
                android.R.style.TextAppearance_Small);
        a = context.obtainStyledAttributes(amPmTextAppearance, ATTRS_TEXT_APPEARANCE);
        float amPmTextSize = a.getDimension(0, 0);
        int amPmTextColor = a.getColor(1, 0);

        amPmTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        amPmTextPaint.setTypeface(myTypeface);
        amPmTextPaint.setColor(amPmTextColor);
        amPmTextPaint.setTextSize(amPmTextSize);
        a.recycle();
    }

    private void prepareMinuteDashes(float quarterMarkersHeight, float quarterDashWidth, float halfHourDashWidth,
                                     float rightOffset) {
        // Right end of every dash, rightOffset pixels in from the column's edge.
        float right = agendaWidth - rightOffset;

        for (int i = 0; i < NUMBER_OF_QUARTER_DASHES; i++) {
            // Places dashes at the first and third quarter; with 30px quarters, y is 30 and then
            // 90, which leaves 60 for the half-hour dash below.
            float y = quarterMarkersHeight + i * 2 * quarterMarkersHeight;
            quarterDashes[i * 4] = right - quarterDashWidth;
            quarterDashes[i * 4 + 1] = y;
            quarterDashes[i * 4 + 2] = right;
            quarterDashes[i * 4 + 3] = y;
        }
        halfHourDash[1] = halfHourDash[3] = 2 * quarterMarkersHeight;
        halfHourDash[0] = right - halfHourDashWidth;
        halfHourDash[2] = right;
    }

    /**
     * Allows a single AbsListView child; every addView overload calls this before adding, so none
     * of them bypasses the check.
     */
    protected void verifyState(View child) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AgendaTimeView can host only one direct child");
        }
        if (!(child instanceof AbsListView)) {
            throw new IllegalArgumentException(
                    "AgendaTimeView can host only AbsListView descendants");
        }
    }

    @Override
    public void addView(View child) {
        verifyState(child);
        super.addView(child);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        verifyState(child);
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, LayoutParams params) {
        verifyState(child);
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int width, int height) {
        verifyState(child);
        super.addView(child, width, height);
    }

    @Override
    public void addView(View child, int index) {
        verifyState(child);
        super.addView(child, index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the child does not consume, such as those over the time column, are passed to
        // the list so it can still be scrolled from there; with no child, nothing is consumed.
        return getChildCount() > 0 && agendaListView.dispatchTouchEvent(event);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The hosted list must be a ListView with the id android.R.id.list; this runs after the
        // inflated child has been added.
        agendaListView = (ListView) findViewById(android.R.id.list);
        agendaListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the time column is repainted, so the labels follow the rows while the list
                // redraws itself.
                AgendaTimeView.this.invalidate(0, 0, agendaWidth, getBottom());
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0) {
            measureChild(getChildAt(0), widthMeasureSpec,
                    heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
                                int parentHeightMeasureSpec) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();

        // agendaWidth is passed as used space, so the child gets the parent's width minus the time
        // column and the horizontal padding.
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                agendaWidth + getPaddingLeft() + getPaddingRight(), lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom(), lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);

        final int width = child.getMeasuredWidth();
        final int height = child.getMeasuredHeight();

        // The child is shifted right by agendaWidth, which leaves x=0 to agendaWidth free for the
        // scale.
        child.layout(agendaWidth, 0, agendaWidth + width, height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first; the scale is painted into the column beside them.
        super.dispatchDraw(canvas);
        if (agendaAdapter == null) {
            return;
        }

        if (agendaListView.getCount() == 0) {
            return;
        }

        // The first visible row's start time anchors the scale; for example, a row starting at
        // 9:15 gives firstHour 9 and minutes 15.
        long startTime = agendaAdapter.getStartTime(agendaListView.getFirstVisiblePosition());
        cal.setTimeInMillis(startTime);
        int firstHour = cal.get(Calendar.HOUR_OF_DAY);

        int minutes = cal.get(Calendar.MINUTE);
        // Truncates to the start of that hour, the origin that drawCurrentTimeLine measures from.
        cal.set(Calendar.MINUTE, 0);
        long firstHourMillis = cal.getTimeInMillis();

        View firstChild = agendaListView.getChildAt(0);
        if (firstChild == null) {
            return;
        }

        int firstEventPosition = firstChild.getTop();
        // The hour line sits minutes*minuteHeight above the row's top; with a top of 10px, 15
        // minutes and 2px per minute, it lands at 10 - 30 = -20, partly above the view.
        float firstHourPosition = firstEventPosition - minutes * minuteHeight;

        // Draw hour texts and top hour dash

        int hr = firstHour;
        int bottomScrollPosition = getHeight();

        while (true) {
            // Each later hour sits hourHeight lower; at 120px, 10 AM falls at -20 + 120 = 100.
            float hourPosition = firstHourPosition + (hr - firstHour) * hourHeight;

            TMP_DATE.setTime(cal.getTimeInMillis());

            String hourText = DATE_FORMAT.format(TMP_DATE);

            // The hour digits and the am/pm tail are measured separately so each part can be
            // right-aligned.
            hourTextPaint.getTextBounds(hourText, 0, hourText.length() - AM_PM_LENGTH, hourBounds);
            amPmTextPaint.getTextBounds(hourText, hourText.length() - AM_PM_LENGTH,
                    hourText.length(), amPmBounds);

            int rightBaseline = agendaWidth - rightOffset;

            // The am/pm tail is drawn from here so that it ends hourTextOffset short of the dash's
            // right end; the digits are drawn to end where the tail starts.
            int baseXOffset = rightBaseline - amPmBounds.right - hourTextOffset;
            // Text tops sit hourLineBottomPadding below the hour line; adding each part's bound
            // height moves its baseline down by that height.
            float baseYOffset = hourPosition + hourLineBottomPadding;

            canvas.drawLine(rightBaseline - hourDashWidth, hourPosition, rightBaseline, hourPosition, hourTextPaint);

            canvas.drawText(hourText, 0, hourText.length() - AM_PM_LENGTH, baseXOffset - hourBounds.right, baseYOffset + hourBounds.height(), hourTextPaint);

            canvas.drawText(hourText, hourText.length() - AM_PM_LENGTH, hourText.length(), baseXOffset, baseYOffset + amPmBounds.height(), amPmTextPaint);

            // Translating to the hour line lets the same dash coordinates be reused for every
            // hour.
            canvas.save();
            canvas.translate(0, hourPosition);
            canvas.drawLines(quarterDashes, quartersMarkerPaint);
            canvas.drawLines(halfHourDash, halfHourMarkerPaint);
            canvas.restore();

            // The first hour line past the bottom edge is still drawn, so the scale reaches past
            // the bottom; that hour also bounds the current-time line.
            if (hourPosition > bottomScrollPosition) {
                drawCurrentTimeLine(canvas, firstHourMillis, firstHourPosition, hourPosition, System.currentTimeMillis());
                break;
            }

            hr++;
            // roll advances only the hour field, wrapping from 23 to 0 without changing the date,
            // so the next label reads one hour later.
            cal.roll(Calendar.HOUR_OF_DAY, true);
        }
    }

    private void drawCurrentTimeLine(Canvas canvas, long firstHourMillis, float firstHourPosition, float lastHourPosition, long currentTimeMillis) {
        // Milliseconds since the first drawn hour; a current time earlier than that draws no line.
        long shift = currentTimeMillis - firstHourMillis;
        if (shift < 0) {
            return;
        }

        // Converts milliseconds to minutes and then to pixels; 90 minutes after the first hour at
        // 2px per minute is 180px, so with the first hour at -20 the line falls at 160.
        float shiftHeight = shift / 60000F * minuteHeight;
        float currentTimePosition = firstHourPosition + shiftHeight;
        // Times past the last drawn hour would fall below the view and are skipped.
        if (currentTimePosition > lastHourPosition) {
            return;
        }

        // The line starts at the middle of the hour dash and runs to getRight(), across the list.
        float startX = agendaWidth - rightOffset - (hourDashWidth / 2F);
        canvas.drawLine(startX, currentTimePosition, getRight(), currentTimePosition, currentTimePaint);
        canvas.drawCircle(startX, currentTimePosition, currentTimeLineThickness * 2, currentTimePaint);
    }


    public void setAgendaAdapter(AgendaAdapter agendaAdapter) {
        this.agendaAdapter = agendaAdapter;
        // The view's own drawing is enabled only when there is an adapter to read times from.
        setWillNotDraw(agendaAdapter == null);
    }
}
