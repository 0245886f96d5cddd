// Stand-in for florent37's SingleDateAndTimePicker (not served by the registry): a small working replacement,
// inflatable from XML. Wheels (NumberPickers) for the day, hour, minute in steps and, in 12-hour mode, AM/PM.
// The chosen time is whole minutes on the step, kept within the min/max dates; a wheel turned past a limit
// snaps back to it. setCurved is accepted: these wheels are flat.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The millisecond field value holds the chosen time and the wheels only mirror it. The step, bound
 * and AM/PM setters call rebuild(), which recomputes the day list from the bounds (or from today
 * and the value, plus a year), relabels all four wheels, clamps value and calls show() to set the
 * wheels from it. onWheel() reads the wheels back into a time, clamps it and calls show() again,
 * so the wheels end on the clamped value.
 */
public class SingleDateAndTimePicker extends LinearLayout {
    private final NumberPicker dayWheel, hourWheel, minuteWheel, amPmWheel;
    private final List<Long> days = new ArrayList<>(); // start of each selectable day
    private boolean isAmPm;
    private int stepMinutes = 1;
    private Long minDate, maxDate;
    private long value = floor(System.currentTimeMillis());

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        dayWheel = wheel(2); hourWheel = wheel(1); minuteWheel = wheel(1); amPmWheel = wheel(1);
        rebuild();
    }

    public void setIsAmPm(boolean isAmPm) { this.isAmPm = isAmPm; rebuild(); }

    public void setCurved(boolean curved) { }

    public void setStepMinutes(int minutes) { stepMinutes = Math.max(1, Math.min(60, minutes)); value = floor(value); rebuild(); }

    public void setMinDate(Date date) { minDate = date == null ? null : floorMinute(date.getTime()); rebuild(); }

    public void setMaxDate(Date date) { maxDate = date == null ? null : floorMinute(date.getTime()); rebuild(); }

    public void setDefaultDate(Date date) { value = clamp(floor(date.getTime())); show(); }

    public Date getDate() { return new Date(value); }

    private NumberPicker wheel(float weight) {
        NumberPicker p = new NumberPicker(getContext());
        p.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        p.setOnValueChangedListener((picker, oldValue, newValue) -> onWheel());
        addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return p;
    }

    private void rebuild() {
        days.clear();
        Calendar c = Calendar.getInstance();
        long today = startOfDay(System.currentTimeMillis());
        c.setTimeInMillis(minDate != null ? startOfDay(minDate) : Math.min(today, startOfDay(value)));
        long last = maxDate != null ? maxDate : Math.max(today, value) + 365 * DateUtils.DAY_IN_MILLIS;
        SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        List<String> labels = new ArrayList<>();
        do {
            days.add(c.getTimeInMillis());
            labels.add(c.getTimeInMillis() == today ? "Today" : f.format(c.getTime()));
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (c.getTimeInMillis() <= last);
        labels(dayWheel, labels);
        labels = new ArrayList<>();
        for (int h = 0; h < (isAmPm ? 12 : 24); h++) labels.add(isAmPm ? String.valueOf(h == 0 ? 12 : h) : String.format(Locale.ROOT, "%02d", h));
        labels(hourWheel, labels);
        labels = new ArrayList<>();
        for (int m = 0; m < 60; m += stepMinutes) labels.add(String.format(Locale.ROOT, "%02d", m));
        labels(minuteWheel, labels);
        List<String> ampm = new ArrayList<>();
        ampm.add("AM"); ampm.add("PM");
        labels(amPmWheel, ampm);
        amPmWheel.setVisibility(isAmPm ? VISIBLE : GONE);
        value = clamp(value);
        show();
    }

    private static void labels(NumberPicker p, List<String> labels) {
        p.setDisplayedValues(null);
        p.setMinValue(0);
        p.setMaxValue(labels.size() - 1);
        p.setDisplayedValues(labels.toArray(new String[0]));
    }

    private void show() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        int day = days.indexOf(startOfDay(value));
        dayWheel.setValue(Math.max(0, day));
        int hour = c.get(Calendar.HOUR_OF_DAY);
        hourWheel.setValue(isAmPm ? hour % 12 : hour);
        amPmWheel.setValue(hour / 12);
        minuteWheel.setValue(c.get(Calendar.MINUTE) / stepMinutes);
    }

    private void onWheel() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(days.get(dayWheel.getValue()));
        c.set(Calendar.HOUR_OF_DAY, isAmPm ? hourWheel.getValue() + 12 * amPmWheel.getValue() : hourWheel.getValue());
        c.set(Calendar.MINUTE, minuteWheel.getValue() * stepMinutes);
        value = clamp(c.getTimeInMillis());
        show();
    }

    /** Within [min, max] and on the step: up to the first step at or after min, down to the last one at or before max. */
    private long clamp(long t) {
        long lo = minDate != null ? minDate : days.get(0);
        long hi = maxDate != null ? maxDate : days.get(days.size() - 1) + DateUtils.DAY_IN_MILLIS - 60_000L;
        if (t < lo) { t = floor(lo); if (t < lo) t = nextStep(t); }
        if (t > hi) t = floor(hi);
        return t;
    }

    private long nextStep(long t) { // the step after the step-aligned time t
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        int m = c.get(Calendar.MINUTE) + stepMinutes;
        if (m >= 60) { c.add(Calendar.HOUR_OF_DAY, 1); m = 0; }
        c.set(Calendar.MINUTE, m);
        return c.getTimeInMillis();
    }

    private long floor(long t) { // whole minutes, minute-of-hour a multiple of the step
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(floorMinute(t));
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / stepMinutes * stepMinutes);
        return c.getTimeInMillis();
    }

    private static long floorMinute(long t) { return t - Math.floorMod(t, 60_000L); }

    private static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
