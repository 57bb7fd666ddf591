package com.lorrelio.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of every server record: the id and creation time that Rails gives each row. Serializable so
 * records can travel in Intent extras. Subclasses add their own ordering and any updated_at.
 */
public abstract class RailsObject implements Serializable {

    /**
     * Null until the server has saved the record.
     */
    private Integer id;

    /**
     * Parsed with Gson's default date handling, which reads ISO-8601 timestamps.
     */
    @SerializedName("created_at")
    private Date createdAt;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
