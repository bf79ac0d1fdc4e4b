/*
 * Holds one day's opening and closing times as strings, together with a day name and a numeric day
 * index that is set separately. The constructor sets only the name and times, so dayIndex stays 0
 * until setDayIndex is called.
 */
package com.jalmeno.aione.helpers;

public class StoreHour {
    /**
     * Defaults to 0, which cannot be told apart from an index that was never set.
     */
    private int dayIndex;
    private String dayName;
    private String opening;
    private String closing;

    public StoreHour(String weekday, String opening, String closing){
        this.dayName = weekday;
        this.opening = opening;
        this.closing = closing;
    }

    /**
     * Set current index of the day in the current week
     */
    public void setDayIndex(int currentWeekday) {
        this.dayIndex = currentWeekday;
    }

    public int getDayIndex(){
        return dayIndex;
    }

    /**
     * Returns dayName; its matching setter is setDay, and there is no setter named after the
     * field.
     */
    public String getDay() {
        return dayName;
    }

    public String getOpening() {
        return opening;
    }

    public String getClosing() {
        return closing;
    }

    public void setClosing(String closing) {
        this.closing = closing;
    }

    public void setDay(String day) {
        this.dayName = day;
    }

    public void setOpening(String opening) {
        this.opening = opening;
    }

    @Override
    public String toString() {
        return "StoreHour{" +
                "dayIndex=" + dayIndex +
                ", dayName='" + dayName + '\'' +
                ", opening='" + opening + '\'' +
                ", closing='" + closing + '\'' +
                '}';
    }
}
