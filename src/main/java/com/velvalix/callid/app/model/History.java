/*
 * One call-log entry: a Contact, a date, a call type and a duration in seconds, with helpers that
 * turn the duration and the date into display text.
 */
package com.velvalix.callid.app.model;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class History {
    Date date;
    int type;
    Contact contact;
    boolean foundName = false;
    int durationSeconds;
    String customName;
    /**
     * The duration string must parse as an integer, or the constructor throws
     * NumberFormatException.
     */
    public History(Contact contact, Date date, int type, String duration) {
        this.contact = contact;
        this.date = date;
        this.type = type;
        this.durationSeconds = Integer.parseInt(duration);
    }
    public Contact getContact() {
        return contact;
    }
    public Date getTime() {
        return date;
    }
    public int getType() {
        return type;
    }
    public boolean isFoundName() {
        return foundName;
    }
    /**
     * Setting a custom name is the only way foundName becomes true.
     */
    public void setCustomName(String name) {
        this.customName = name;
        this.foundName = true;
    }
    public String getDuration() {
        int durationSeconds = this.durationSeconds;
        // Zero seconds returns a fixed label, so an unanswered call never shows an empty duration.
        if(durationSeconds == 0)
            return "לא נענתה";
        String finalDuration = "";
        // Units are taken largest first, and zero units are omitted. For 3725, the result is 1
        // hour, 2 minutes and 5 seconds; exactly 3600 gives hours only.
        if(durationSeconds >= 3600) {
            int hours = durationSeconds / 3600;
            durationSeconds %= 3600;
            finalDuration += hours+" שעות";
        }
        if(durationSeconds >= 60) {
            if(!finalDuration.equals(""))
                finalDuration += " ";
            int minutes = durationSeconds / 60;
            durationSeconds %= 60;
            finalDuration += minutes+" דקות";
        }
        if(durationSeconds > 0) {
            if(!finalDuration.equals(""))
                finalDuration += " ";
            finalDuration += durationSeconds+" שניות";
        }
        return finalDuration;
    }
    public String getNiceTime() {
        // The time is relative to now, rounded to minutes, for example "5 minutes ago" in the
        // device locale.
        String text = DateUtils.getRelativeTimeSpanString(
                this.date.getTime(),
                Calendar.getInstance().getTimeInMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
        return (text != null) ? text : "";
    }
}
