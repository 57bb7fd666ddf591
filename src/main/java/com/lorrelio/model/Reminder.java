package com.lorrelio.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.lorrelio.utils.DateJsonAdapter;
import com.lorrelio.utils.TimeJsonAdapter;

import java.util.Date;

/**
 * A reminder the user sets. Java, so that both the public field enabled and the accessors
 * isEnabled()/setEnabled() can exist side by side.
 */
public class Reminder extends RailsObject {

    private String title;

    private String notes;

    public boolean enabled;

    /**
     * Time of day, e.g. "2:05PM".
     */
    @JsonAdapter(TimeJsonAdapter.class)
    private Date time;

    /**
     * Only set for reminders that happen once.
     */
    @JsonAdapter(DateJsonAdapter.class)
    private Date date;

    @SerializedName("reminder_type_id")
    private Integer reminderTypeId;

    @SerializedName("frequency_id")
    private Integer frequencyId;

    /**
     * Written by the server, e.g. "Every day at 2:05PM".
     */
    @SerializedName("frequency_description")
    private String frequencyDescription;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getReminderTypeId() {
        return reminderTypeId;
    }

    public void setReminderTypeId(Integer reminderTypeId) {
        this.reminderTypeId = reminderTypeId;
    }

    public Integer getFrequencyId() {
        return frequencyId;
    }

    public void setFrequencyId(Integer frequencyId) {
        this.frequencyId = frequencyId;
    }

    public String getFrequencyDescription() {
        return frequencyDescription;
    }
}
