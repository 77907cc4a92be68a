/*
 * A month grid View for picking days. set() loads a month, a string of free weekdays and a list of
 * group date ranges, then works out the grid shape and which days to grey out. onDraw paints the
 * title, the weekday row and the day numbers. For two action values it also lays colored bars over
 * each group's days. onTouchEvent turns a tap into a day number and reports it to the listener,
 * remembering up to two accepted days, which are drawn with dots. All column math shares mWidth
 * from onSizeChanged and the first-day offset from set(), so drawing and taps are only meaningful
 * after both have happened.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.travelorange.Candy;
import com.android.travelorange.api.resp.GroupInfo;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SimpleMonthView extends View {

    /**
     * Scratch calendar reused by isOccupyFreeTimeDay to find a date's weekday; each call
     * overwrites its date.
     */
    private final Calendar freeTimeCalendar = Calendar.getInstance();

    /**
     * Today's date for isPreviousDay. It is refreshed only in set(), so greying of past days keeps
     * the date from the last set() call.
     */
    private final Calendar todayCalendar = Calendar.getInstance();

    /**
     * Weekday header labels in Sunday-first order, drawn left to right by drawSubtitle.
     */
    private final String[] monthDayLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};

    private final int DAY_OF_WEEK_COUNT = 7;

    /**
     * Row count used until set() computes the real one from the month's length and first-day
     * offset.
     */
    private final int DEFAULT_NUM_ROWS = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Rect textRect = new Rect();

    private final RectF calcRect = new RectF();

    private int numRows = DEFAULT_NUM_ROWS;

    private int mMonth;

    private int mYear;

    /**
     * Day numbers of the first and second accepted taps; -1 means the slot is empty. onTouchEvent
     * fills the first empty slot, and drawDailyNumbers draws a dot under each filled one.
     */
    private int mFirstClickDay = -1;

    private int mSecondClickDay = -1;

    /**
     *  The first day of the week
     *  @see Calendar#SUNDAY
     *  @see Calendar#MONDAY
     */
    private int weekStart = Calendar.SUNDAY;

    /**
     * The number of days in the month
     */
    private int numTotalCount = 7;

    /**
     * The day of week
     * @see Calendar#SUNDAY
     * @see Calendar#MONDAY
     */
    private int dayOfWeekStart = 0;

    /**
     * Digits of the weekdays whose days are selectable, 1 for Monday through 7 for Sunday. The
     * default has all seven, so no day is greyed for falling outside free time.
     */
    private String freeTime = "1234567";

    /**
     * Groups sorted with GroupInfo's comparator in set(). They are drawn as bars and searched in
     * this order on taps, so the first matching group wins.
     */
    private final List<GroupInfo> groupInfoList = new ArrayList<>();

    /**
     * Day numbers of the displayed month drawn in grey, rebuilt on every set() from
     * calcDisableDayAndFixedTimeRange.
     */
    private final List<Integer> disableDays = new ArrayList<>();

    private OnTimeConfirmListener cb;

    /**
     * Mode string compared with GroupInfo action constants. It decides whether group bars are
     * drawn and what set() passes as disableContainsBookable.
     */
    private String action;

    /**
     * View width in pixels from onSizeChanged; it stays 0 until the first size change, and every
     * column position is derived from it.
     */
    private int mWidth;

    private int normalTextColor;

    private int ableDayTextColor;

    private int disableDayTextColor;

    private int titleTextSize;

    private int subtitleTextSize;

    private int dailyNumTextSize;

    private int headerHeight;

    private int rowHeight;

    /**
     * Inset applied to each side of every group bar, and the distance of the selection dot below
     * the text baseline.
     */
    private int itemInternalSpacing;

    /**
     * Horizontal margin on both sides; the seven columns share mWidth minus twice this.
     */
    private int padding;

    /**
     * Small extra downward shift for the white text drawn on group bars.
     */
    private int adjustGroupNameY;

    public SimpleMonthView(Context context) {
        this(context, null);
    }

    public SimpleMonthView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        normalTextColor = ContextCompat.getColor(context, R.color.normal);
        // Fixed ARGB colors: green for selectable days and reserved groups, light grey for
        // disabled days and history groups.
        ableDayTextColor = 0xFF3EBA72;
        disableDayTextColor = 0xFFDCDCDC;

        titleTextSize = Candy.INSTANCE.convertSpToPx(17);
        subtitleTextSize = Candy.INSTANCE.convertSpToPx(15);
        dailyNumTextSize = Candy.INSTANCE.convertSpToPx(15);
        headerHeight = Candy.INSTANCE.convertDpToPx(74);
        rowHeight = Candy.INSTANCE.convertDpToPx(40);
        // 14% of the row height, truncated, so a 120 px row gives 16 px.
        itemInternalSpacing = (int) (rowHeight * 0.14F);
        padding = Candy.INSTANCE.convertDpToPx(12);
        adjustGroupNameY = Candy.INSTANCE.convertDpToPx(1.5F);

    }

    private void drawSubtitle(Canvas canvas) {
        paint.setColor(normalTextColor);
        paint.setTextSize(subtitleTextSize);

        // The baseline sits half a text size above the bottom of the header, so the labels end
        // just above the first row of days.
        int y = headerHeight - subtitleTextSize / 2;
        // Half a column width. For example, width 1080 and padding 36 give 1008 / 14 = 72, so
        // column 0 is centered at 36 + 72 = 108; each label is shifted left by half its measured
        // width to center it there.
        final int dayWidthHalf = (mWidth - padding * 2) / (DAY_OF_WEEK_COUNT * 2);

        for (int i = 0; i < DAY_OF_WEEK_COUNT; i++) {
            int x = (int) (padding + dayWidthHalf * (1 + 2 * i)
                    - calcTextTotalWidth(monthDayLabels[i], paint) / 2f);
            canvas.drawText(monthDayLabels[i], x, y, paint);
        }
    }

    private void drawTitle(Canvas canvas) {
        paint.setColor(normalTextColor);
        paint.setTextSize(titleTextSize);

        // mMonth is 0-based as in Calendar, so 1 is added and the result is zero-filled; mMonth 2
        // gives "03".
        String title = String.valueOf(mYear) + "年"+ zeroFill(mMonth + 1) + "月";
        int x = (int) ((mWidth - calcTextTotalWidth(title, paint)) / 2f);
        int y = headerHeight / 2;

        canvas.drawText(title, x, y, paint);
    }

    protected void drawDailyNumbers(Canvas canvas) {
        paint.setTextSize(dailyNumTextSize);

        // Baseline of the first row: the header height plus half of (row height + text size),
        // which roughly centers the digits vertically in the row.
        int y = (rowHeight + dailyNumTextSize) / 2 + headerHeight;

        final int paddingDay = (mWidth - 2 * padding) / (2 * DAY_OF_WEEK_COUNT);
        // Column of day 1. It advances one per day and wraps to 0 after seven, at which point the
        // baseline moves down one row.
        int dayOffset = firstDayOffset();
        int dayNumber = 1;

        // The "today" label is checked against the current clock on every draw.
        Calendar calendar = Calendar.getInstance();
        int tYear = calendar.get(Calendar.YEAR);
        int tMonth = calendar.get(Calendar.MONTH);
        int tDay = calendar.get(Calendar.DATE);

        while (dayNumber <= numTotalCount) {

            String drawingText = String.valueOf(dayNumber);
            if (tYear == mYear && tMonth == mMonth && dayNumber == tDay) {
                drawingText = "今天";
            }
            int x = (int) (padding + paddingDay * (1 + dayOffset * 2) -
                    calcTextTotalWidth(drawingText, paint) / 2f);

            // Green is the default. The day turns grey if its weekday is missing from freeTime, if
            // it lies before today, or if it is listed in disableDays.
            paint.setColor(ableDayTextColor);
            // out of free time
            if (isOccupyFreeTimeDay(dayNumber)) {
                paint.setColor(disableDayTextColor);
            } else if (isPreviousDay(dayNumber)) {
                paint.setColor(disableDayTextColor);
            } else if (disableDays.contains(dayNumber)) {
                paint.setColor(disableDayTextColor);
            }

            canvas.drawText(drawingText, x, y, paint);
            // Each selected day gets a dot of 3 dp radius, in the same color as its number. The
            // dot sits slightly right of the text's midpoint and itemInternalSpacing below the
            // baseline.
            if (mFirstClickDay == dayNumber || mSecondClickDay == dayNumber) {
                float dotRadius = Candy.INSTANCE.convertDpToPx(3);
                canvas.drawCircle(x + calcTextTotalWidth(drawingText, paint) / 2 + (dotRadius / 2),
                        y + itemInternalSpacing,
                        dotRadius, paint);
            }

            dayOffset++;
            dayNumber++;
            if (dayOffset == DAY_OF_WEEK_COUNT) {
                dayOffset = 0;
                y += rowHeight;
            }
        }
    }


    /**
     * Draws a rounded, colored bar over each group's days in the displayed month, with white text
     * on top. A range inside one week takes one bar. A longer range takes a bar from its start to
     * the end of that week, full-width bars for the rows between, and a bar from column 0 to its
     * end.
     */
    void drawGroupInfo(Canvas canvas) {

        // Same half-column width as drawDailyNumbers, so bars line up with the day numbers beneath
        // them.
        final int paddingDay = (mWidth - 2 * padding) / (2 * DAY_OF_WEEK_COUNT);
        int firstDayOffsetInMonthX = firstDayOffset();
        for (GroupInfo groupInfo : groupInfoList) {
            if (!groupInfo.isLegalTime()) {
                continue;
            }
            // calendar start day of month, by 0
            int dayOfWeekStart = groupInfo.getStartDayNumInMonth(mYear, mMonth) - 1;
            int dayOfWeekEnd = groupInfo.getEndDayNumInMonth(mYear, mMonth) - 1;
            // A group whose start or end maps to day 0 or below in this month is skipped entirely.
            if (dayOfWeekStart < 0 || dayOfWeekEnd < 0) continue;

            // A reserve flag of 1 gives green; anything else, including null, gives orange. A
            // history group is grey regardless of the flag.
            Integer groupReserve = groupInfo.isReserve();
            // default color
            int groupBackgroundColor = 0xFFFF7223;
            if (groupReserve != null && groupReserve == 1) {
                groupBackgroundColor = ableDayTextColor;
            } else {
                groupBackgroundColor = 0xFFFF7223;
            }
            if (groupInfo.isHistory()) {
                groupBackgroundColor = disableDayTextColor;
            }
            // one week, from column x to column y
            if (groupInfo.isStartToEndInOneWeek()) {
                // Positions count cells from the top-left of the grid. For example, offset 3 and
                // start day 5 give index 4 and position 7, which is column 0 of row 1.
                int selfStartPosition = firstDayOffsetInMonthX + dayOfWeekStart;
                int selfEndPosition = firstDayOffsetInMonthX + dayOfWeekEnd;

                // Each column is 2 * paddingDay wide, so x2 extends the bar by one column for
                // every day in the range.
                int x1 = padding + (selfStartPosition % DAY_OF_WEEK_COUNT * 2 * paddingDay);
                int x2 = x1 + (selfEndPosition - selfStartPosition + 1) * 2 * paddingDay;

                int y1 = headerHeight + (selfStartPosition / DAY_OF_WEEK_COUNT) * rowHeight;
                int y2 = y1 + rowHeight;

                // The bar is inset by itemInternalSpacing on every side and drawn with 10 px
                // corner radii.
                calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                paint.setColor(groupBackgroundColor);
                canvas.drawRoundRect(calcRect, 10, 10, paint);
                // 获取固定结束日期
                if (groupInfo.getLocalFixedEndTime()) {
                    // A fixed end squares off the bar's right corners by painting a plain
                    // rectangle over its last half column; a fixed start does the same on the
                    // left.
                    calcRect.set(x2 - paddingDay, y1 + itemInternalSpacing, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                    canvas.drawRect(calcRect, paint);
                }
                // 获取固定开始日期
                if (groupInfo.getLocalFixedStartTime()) {
                    calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x1 + paddingDay,  y2 - itemInternalSpacing);
                    canvas.drawRect(calcRect, paint);
                }
                // draw title
                String drawTitle = calcDrawText(groupInfo.getGroupName(), selfEndPosition - selfStartPosition + 1);

                paint.setColor(0xFFFFFFFF);
                // With a fixed start, no title is drawn. Instead every day number in the range is
                // drawn in white, centered in its column.
                if (groupInfo.getLocalFixedStartTime()) {
                    // draw the day numbers
                    int startNumFirstLine = groupInfo.getStartDayNumInMonth(mYear, mMonth);
                    int endNumFirstLine = groupInfo.getEndDayNumInMonth(mYear, mMonth);
                    for (int q = startNumFirstLine; q <= endNumFirstLine; q++) {
                        int offset = q - startNumFirstLine;
                        canvas.drawText(String.valueOf(q), x1 + ((1 + offset * 2) * paddingDay) - calcTextTotalWidth(String.valueOf(q), paint) / 2,
                                (y1 + y2) / 2 + itemInternalSpacing + adjustGroupNameY, paint);
                    }

                } else {
                    // The title starts just inside the bar's left edge, and day numbers are drawn
                    // after it.
                    canvas.drawText(drawTitle, x1 + itemInternalSpacing * 2, (y1 + y2)/ 2 + itemInternalSpacing + adjustGroupNameY, paint);
                    int startNumFirstLine = groupInfo.getStartDayNumInMonth(mYear, mMonth);
                    int endNumFirstLine = groupInfo.getEndDayNumInMonth(mYear, mMonth);
                    // Day numbers appear only for ranges of three or more days. They skip one
                    // column after a title shorter than four characters and two columns otherwise.
                    // For example, start 10, end 14 and title "AB" draw 11 to 14.
                    if (endNumFirstLine - startNumFirstLine >= 2) {
                        int drawFirstLineNum = startNumFirstLine + 2;
                        if (drawTitle.length() < 4) {
                            drawFirstLineNum = startNumFirstLine + 1;
                        }
                        for (int j = drawFirstLineNum; j <= endNumFirstLine; j++) {
                            int offset = j - startNumFirstLine;
                            canvas.drawText(String.valueOf(j), x1 + ((1 + offset * 2) * paddingDay) - calcTextTotalWidth(String.valueOf(j), paint) / 2,
                                    (y1 + y2)/ 2 + itemInternalSpacing + adjustGroupNameY, paint);
                        }
                    }
                }
            } else {
                // The range crosses a week boundary. The first row runs from the start column to
                // the week's end, the last row from column 0 to the end day, and any rows between
                // are full width.
                int selfStartPosition = firstDayOffsetInMonthX + dayOfWeekStart;
                int selfEndPosition = firstDayOffsetInMonthX + dayOfWeekEnd;
                int startLine = selfStartPosition / DAY_OF_WEEK_COUNT;
                int endLine = selfEndPosition / DAY_OF_WEEK_COUNT;
                int endNumFirstLine;
                { // draw the first line
                    int x1 = padding + (selfStartPosition % DAY_OF_WEEK_COUNT * 2 * paddingDay);
                    // Number of days from the start to the end of its week, as reported by
                    // GroupInfo; the first-row bar covers that many columns.
                    int startTimeToTheWeekEndDayNum = groupInfo.startTimeToTheWeekEndDayNum();
                    int x2 = x1 + startTimeToTheWeekEndDayNum * paddingDay * 2;
                    int y1 = headerHeight + startLine * rowHeight;
                    int y2 = y1 + rowHeight;
                    // draw rectangle
                    calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x2 - itemInternalSpacing,  y2 - itemInternalSpacing);
                    paint.setColor(groupBackgroundColor);
                    canvas.drawRoundRect(calcRect, 10, 10, paint);
                    // Right corners are always squared here, because the bar continues on the next
                    // row.
                    calcRect.set(x2 - paddingDay, y1 + itemInternalSpacing, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                    canvas.drawRect(calcRect, paint);
                    // draw time
                    int startNumFirstLine = groupInfo.getStartDayNumInMonth(mYear, mMonth);
                    // Exclusive bound: the first day number of the next row. The middle rows
                    // continue numbering from it.
                    endNumFirstLine = startNumFirstLine + startTimeToTheWeekEndDayNum;
                    if (groupInfo.getLocalFixedStartTime()) {
                        calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x1 + paddingDay,  y2 - itemInternalSpacing);
                        paint.setColor(groupBackgroundColor);
                        canvas.drawRect(calcRect, paint);
                        // draw times
                        paint.setColor(0xFFFFFFFF);
                        // x1 + paddingDay + offset * 2 * paddingDay is the same column center as
                        // in the single-week formula.
                        for (int q = startNumFirstLine; q < endNumFirstLine; q++) {
                            int offset = q - startNumFirstLine;
                            canvas.drawText(String.valueOf(q), x1 + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(q), paint) / 2,
                                    (y1 + y2) / 2 + itemInternalSpacing + adjustGroupNameY, paint);
                        }
                    } else {
                        paint.setColor(0xFFFFFFFF);
                        // The title is fitted to the number of columns in the first row only.
                        String drawTitle = calcDrawText(groupInfo.getGroupName(), endNumFirstLine - startNumFirstLine);
                        canvas.drawText(drawTitle, x1 + itemInternalSpacing * 2, (y1 + y2)/ 2 + itemInternalSpacing + adjustGroupNameY, paint);
                        if (endNumFirstLine - startNumFirstLine >= 2) {
                            int drawFirstLineNum = startNumFirstLine + 2;
                            if (drawTitle.length() < 4) {
                                drawFirstLineNum = startNumFirstLine + 1;
                            }
                            for (int j = drawFirstLineNum; j < endNumFirstLine; j++) {
                                int offset = j - startNumFirstLine;
                                canvas.drawText(String.valueOf(j), x1 + (paddingDay + offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(j), paint) / 2,
                                        (y1 + y2)/ 2 + itemInternalSpacing + adjustGroupNameY, paint);
                            }
                        }
                    }
                }

                {   // draw the last line
                    // The last row always starts at column 0, so its left corners are squared to
                    // join the previous row.
                    int x1 = padding;
                    int endTimeToTheWeekStartDayNum = groupInfo.endTimeToTheWeekStartDayNum();
                    int x2 = x1 + endTimeToTheWeekStartDayNum * paddingDay * 2;
                    int y1 = headerHeight + endLine * rowHeight;
                    int y2 = y1 + rowHeight;
                    // draw rectangle
                    calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                    paint.setColor(groupBackgroundColor);
                    canvas.drawRoundRect(calcRect, 10, 10, paint);
                    calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x1 + paddingDay,  y2 - itemInternalSpacing);
                    canvas.drawRect(calcRect, paint);
                    // draw time
                    if (groupInfo.getLocalFixedEndTime()) {
                        calcRect.set(x2 - paddingDay, y1 + itemInternalSpacing, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                        canvas.drawRect(calcRect, paint);
                    }
                    // endNum is exclusive. For example, end day 17 and a count of 3 give numbers
                    // 15, 16 and 17.
                    int endNum = groupInfo.getEndDayNumInMonth(mYear, mMonth) + 1;
                    int startNum = endNum - endTimeToTheWeekStartDayNum;
                    for (int k = startNum; k < endNum; k++) {
                        int offset = k - startNum;
                        paint.setColor(0xFFFFFFFF);
                        canvas.drawText(String.valueOf(k), padding + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(k), paint) / 2,
                                (y1 + y2) / 2 + itemInternalSpacing + adjustGroupNameY, paint);
                    }

                }

                // Rows strictly between the first and last get full-width bars with both ends
                // squared.
                if (endLine - startLine > 1) {

                    for (int i = startLine + 1; i < endLine; i++) {
                        int x1 = padding;
                        int x2 = x1 + DAY_OF_WEEK_COUNT * paddingDay * 2;
                        int y1 = headerHeight + i * rowHeight;
                        int y2 = y1 + rowHeight;
                        // draw rectangle
                        calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                        paint.setColor(groupBackgroundColor);
                        canvas.drawRoundRect(calcRect, 10, 10, paint);
                        calcRect.set(x1 + itemInternalSpacing, y1 + itemInternalSpacing, x1 + paddingDay, y2 - itemInternalSpacing);
                        canvas.drawRect(calcRect, paint);
                        calcRect.set(x2 - paddingDay, y1 + itemInternalSpacing, x2 - itemInternalSpacing, y2 - itemInternalSpacing);
                        canvas.drawRect(calcRect, paint);
                        // draw text
                        int startDay = i - (startLine + 1);
                        // Middle rows continue from endNumFirstLine, seven days per row; with
                        // endNumFirstLine 8, the second middle row shows 15 to 21.
                        int drawStartDayNumText = endNumFirstLine + startDay * DAY_OF_WEEK_COUNT;
                        for (int h = drawStartDayNumText; h < drawStartDayNumText + DAY_OF_WEEK_COUNT; h ++) {
                            int offset = h - drawStartDayNumText;
                            paint.setColor(0xFFFFFFFF);
                            canvas.drawText(String.valueOf(h), padding + paddingDay + (offset * 2 * paddingDay) - calcTextTotalWidth(String.valueOf(h), paint) / 2,
                                    (y1 + y2) / 2 + itemInternalSpacing + adjustGroupNameY, paint);
                        }
                    }
                }

            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Group bars are drawn last so they cover the day numbers beneath them and show their own
        // white numbers instead.
        super.onDraw(canvas);

        drawTitle(canvas);
        drawSubtitle(canvas);
        drawDailyNumbers(canvas);

        // Bars are drawn only for the create-order and self-watching actions; other actions show
        // only numbers and dots.
        if (TextUtils.equals(GroupInfo.Companion.getACTION_CREATE_ORDER(), action)
                || TextUtils.equals(GroupInfo.Companion.getACTION_SELF_WATCHING(), action)) {
            drawGroupInfo(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height follows numRows, so a five-row month is one rowHeight shorter than a six-row
        // month. The width takes the spec size whatever the spec mode is.
        final int preferredHeight = headerHeight + rowHeight * (numRows);
        final int preferredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(preferredWidth, preferredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the width is kept; the height comes from onMeasure's row count.
        mWidth = w;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, the view defers to View's default touch handling.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }


        // Only ACTION_UP acts, but true is returned for every event, including ACTION_DOWN, so the
        // rest of the gesture keeps arriving here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int clickDay = getDayFromLocation(event.getX(), event.getY());
                // Without a listener, taps are consumed and ignored.
                if (cb != null) {
                    if (clickDay < 0) {
                        Candy.INSTANCE.logd("SimpleMonthView touch empty1");
                        return true;
                    }

                    // The first group in sorted order whose range contains the day is reported.
                    // Its callback result is ignored and no dot is recorded.
                    GroupInfo clickedGroup = null;
                    for (GroupInfo gi : groupInfoList) {
                        if (gi.timeContains(mYear, mMonth, clickDay)) {
                            clickedGroup = gi;
                            break;
                        }
                    }

                    if (clickedGroup != null) {
                        cb.onTimeConfirm(this, mYear, mMonth, clickDay, clickedGroup);
                    } else {
                        // currentDate > clickDate canNotClick
                        if (isPreviousDay(clickDay)) {
                            // Past days and days outside free time are only logged; every other
                            // day is offered to the listener.
                            Candy.INSTANCE.logd("SimpleMonthView click previous day [" + mYear + "-" + (mMonth+1) + "-" + clickDay + "]");
                        } else if (isOccupyFreeTimeDay(clickDay)) {
                            Candy.INSTANCE.logd("SimpleMonthView click occupy freeTime day [" + mYear + "-" + (mMonth+1) + "-" + clickDay + "]");
                        } else {
                            // A true return from the listener accepts the day. It is stored in the
                            // first empty slot, and once both slots are full later days are not
                            // stored.
                            boolean isTimeConflict = !cb.onTimeConfirm(this, mYear, mMonth, clickDay, null);
                            if (!isTimeConflict) {
                                if (mFirstClickDay < 0) {
                                    mFirstClickDay = clickDay;
                                } else if (mSecondClickDay < 0) {
                                    mSecondClickDay = clickDay;
                                }
                                // Redraw so the new selection dot appears.
                                postInvalidate();
                            }
                        }
                    }
                }
                break;

        }
        return true;
    }


    /**
     * Loads a 0-based month and its data and recomputes the grid. It must run before drawing or
     * tapping mean anything, since the year, month, offset and row count all come from here.
     */
    public void set(@NonNull String act,
                    int year, int month,
                    @NonNull String free,
                    @NonNull List<GroupInfo> groupInfos) {
        this.action = act;

        // Refresh "today" so isPreviousDay compares against the date of this call.
        todayCalendar.setTimeInMillis(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();

        mYear = year;
        mMonth = month;
        // Calendar.set leaves the time-of-day fields as they are; only the weekday of the 1st is
        // read from the result.
        calendar.set(year, month, 1);
        dayOfWeekStart = calendar.get(Calendar.DAY_OF_WEEK);
        // The first day of the week follows the default locale. With Sunday it is 1, and
        // firstDayOffset counts columns from it.
        weekStart = calendar.getFirstDayOfWeek();

        numTotalCount = getMaxDaysInMonth(mMonth, mYear);
        // Must come after dayOfWeekStart, weekStart and numTotalCount are set, because
        // calculateNumRows reads all three.
        numRows = calculateNumRows();

        freeTime = free;

        // Both lists are cleared first, so an empty groupInfos removes the previous bars and
        // greyed days.
        groupInfoList.clear();
        disableDays.clear();
        if (groupInfos.size() > 0) {
            // true only for the create-group action, and passed to every disabled-day calculation.
            boolean disableContainsBookable = TextUtils.equals(GroupInfo.Companion.getACTION_CREATE_GROUP(), action);
            // Collections.sort reorders the caller's list in place before its items are copied.
            Collections.sort(groupInfos, GroupInfo.Companion.getCOMPARATOR());
            groupInfoList.addAll(groupInfos);
            for (int i = 0; i < groupInfoList.size(); i++) {
                GroupInfo groupInfo = groupInfoList.get(i);
                // The tag marks the position in the sorted list: "first", "last", or empty for
                // middle items. A lone group gets "single", which overrides "first".
                String tag = "";
                if (i == 0) {
                    tag = "first";
                } else if (i == groupInfoList.size() - 1){
                    tag = "last";
                }
                if (groupInfoList.size() == 1) {
                    tag = "single";
                }
                disableDays.addAll(GroupInfo.Companion.calcDisableDayAndFixedTimeRange(groupInfo, year, month, tag, disableContainsBookable));
            }
        }

        // The row count may have changed, so layout is requested so that onMeasure can recompute
        // the height.
        requestLayout();
    }

    private String zeroFill(int v) {
        return (v < 10) ? "0" + v : "" + v;
    }

    /**
     * Ceiling of (days + offset) / 7. For example, 31 days with offset 5 give 36, which is 5 rows
     * remainder 1, so 6 rows; 28 days with offset 0 give exactly 4 rows.
     */
    private int calculateNumRows() {
        int offset = firstDayOffset();
        int dividend = (numTotalCount + offset) / DAY_OF_WEEK_COUNT;
        int remainder = (numTotalCount + offset) % DAY_OF_WEEK_COUNT;
        return (dividend + (remainder > 0 ? 1 : 0));
    }

    private int firstDayOffset() {
        // Empty cells before day 1. For example, weekStart Sunday (1) with the 1st on a Wednesday
        // (4) gives 3; weekStart Monday (2) with the 1st on a Sunday (1) gives 1 + 7 - 2 = 6.
        return (dayOfWeekStart < weekStart ? dayOfWeekStart + DAY_OF_WEEK_COUNT : dayOfWeekStart) - weekStart;
    }

    private float calcTextTotalWidth(String text, Paint paint) {
        // getTextBounds gives the ink bounds of the glyphs, not the advance width. The result goes
        // into the shared textRect.
        paint.getTextBounds(text, 0, text.length(), textRect);
        return textRect.width();
    }

    private int getMaxDaysInMonth(int month, int year) {
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                // Gregorian leap rule: 2024 and 2000 give 29, 1900 gives 28.
                return (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? 29 : 28;
            default:
                // Any month outside 0 to 11 throws.
                throw new IllegalArgumentException("Invalid Month");
        }
    }

    private boolean isPreviousDay(int dayInCurrentMonth) {
        int todayYear = todayCalendar.get(Calendar.YEAR);
        int todayMonth = todayCalendar.get(Calendar.MONTH);
        int todayDay = todayCalendar.get(Calendar.DATE);

        // True for every day of an earlier year or month, and for days before today in the current
        // month.
        return mYear < todayYear
                || (mYear == todayYear && mMonth < todayMonth)
                || (mYear == todayYear && mMonth == todayMonth && dayInCurrentMonth < todayDay);
    }

    // freeTime numbers the days of week from 1 (Monday) to 7 (Sunday)
    private boolean isOccupyFreeTimeDay(int dayInCurrentMonth) {
        freeTimeCalendar.set(mYear, mMonth, dayInCurrentMonth);
        int dayOfWeek = freeTimeCalendar.get(Calendar.DAY_OF_WEEK);
        // Calendar.SUNDAY = 1 becomes 7
        int dayOfWeekFixed = (dayOfWeek - 1) == 0 ? 7 : dayOfWeek - 1;
        // True when the weekday's digit is absent; for example, free "12345" makes Saturdays and
        // Sundays occupied.
        return !freeTime.contains(String.valueOf(dayOfWeekFixed));
    }

    /**
     * Fits a name to a bar. A one-column span keeps one character plus "..", a wider span keeps up
     * to six characters plus "..", and a span of 0 or less gives an empty string. For example,
     * "ABCDEFGH" with span 3 becomes "ABCDEF..".
     */
    private String calcDrawText(String text, int canDrawPositionSize) {
        String result = "";
        if (canDrawPositionSize == 1) {
            int maxTitleLength = 1;
            result = text.length() <= maxTitleLength ? text : text.substring(0, maxTitleLength) + "..";
        } else if (canDrawPositionSize > 1) {
            int maxTitleLength = 6;
            result = text.length() <= maxTitleLength ? text : text.substring(0, maxTitleLength) + "..";
        }
        return result;
    }

    /**
     * Tap callback. info is the tapped group, or null for a plain day; the return value only
     * matters when info is null, where true accepts and marks the day.
     */
    public interface OnTimeConfirmListener {
        boolean onTimeConfirm(
                @NonNull View view,
                int year,
                int month,
                int day,
                GroupInfo info);
    }

    public void setListener(OnTimeConfirmListener listener) {
        cb = listener;
    }


    /**
     * Maps a touch point to a day number of the displayed month, or -1 for the margins, the
     * header, or cells outside the month.
     */
    public int getDayFromLocation(float x, float y) {
        int day = -1;

        if (x < padding || x > mWidth - padding) {
            return day;
        }

        // Selection is (x - start) / (pixels/day) == (x -s) * day / pixels
        int dayOffset = firstDayOffset();
        int columnHeight = (int) (y - headerHeight);
        if (y < headerHeight) {
            return day;
        }
        int row = columnHeight / rowHeight;
        // The column comes from the x fraction across the grid. For example, width 1080, padding
        // 36 and x 500 give 464 * 7 / 1008 = 3.2, truncated to column 3.
        int column = (int) (((x-padding) * DAY_OF_WEEK_COUNT) / (mWidth - padding - padding));
        // For example, with offset 3, column 3 in row 0 gives day 1, and each row below adds 7.
        day = (column - dayOffset) + 1;
        day += row * DAY_OF_WEEK_COUNT;

        // The month range is checked first, so getMaxDaysInMonth cannot throw here. Blank cells
        // before day 1 or after the last day yield -1.
        if (mMonth > 11 || mMonth < 0 || getMaxDaysInMonth(mMonth, mYear) < day || day < 1) {
            return -1;
        }

        return day;
    }
}
