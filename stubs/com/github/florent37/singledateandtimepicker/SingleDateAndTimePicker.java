/*
 * A stand-in for SingleDateAndTimePicker (2.x API), written for this project from the app's calls.
 * It replaces com.github.florent37:singledateandtimepicker, which no registry here serves.
 * It is one row of three wheels (day, from today on for a year; hour; minute). Every change, by
 * the user or through setDate, updates the held date and is reported to all listeners.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    private static final int DAYS = 366;

    private final Calendar today = startOfDay(Calendar.getInstance());
    private final Calendar calendar = Calendar.getInstance();
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        String[] days = new String[DAYS];
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        Calendar day = (Calendar) today.clone();
        for (int i = 0; i < DAYS; i++) {
            days[i] = dayFormat.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        dayPicker = addPicker(DAYS - 1, 2);
        dayPicker.setDisplayedValues(days);
        dayPicker.setWrapSelectorWheel(false);
        hourPicker = addPicker(23, 1);
        minutePicker = addPicker(59, 1);
        minutePicker.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        setIsAmPm(false);
        showDate();
    }

    private NumberPicker addPicker(int maxValue, float weight) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setOnValueChangedListener((view, oldValue, newValue) -> readPickers());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    /** false shows the hours 00 to 23; true shows 12 AM to 11 PM. */
    public void setIsAmPm(boolean isAmPm) {
        hourPicker.setFormatter(isAmPm
                ? value -> ((value + 11) % 12 + 1) + (value < 12 ? " AM" : " PM")
                : value -> String.format(Locale.getDefault(), "%02d", value));
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    /** Sets the held date, shows it on the wheels and tells the listeners, as a user change would. */
    public void setDate(Date date) {
        calendar.setTime(date);
        showDate();
        notifyListeners();
    }

    private static Calendar startOfDay(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** Wheel values don't call the wheels' listeners; a day outside the year shows the nearest end. */
    private void showDate() {
        long days = Math.round((startOfDay((Calendar) calendar.clone()).getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
        dayPicker.setValue((int) Math.max(0, Math.min(DAYS - 1, days)));
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
    }

    private void readPickers() {
        calendar.setTime(today.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue());
        notifyListeners();
    }

    private void notifyListeners() {
        Date date = calendar.getTime();
        String displayed = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        for (OnDateChangedListener listener : listeners) {
            listener.onDateChanged(displayed, date);
        }
    }

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }
}
