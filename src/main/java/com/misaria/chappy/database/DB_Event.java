/*
 * Holds one row of the DB__EVENT table as a plain mutable object. Every field is a nullable boxed
 * value, so a NULL column can be held as Java null, and DB_EventDao reads and writes the row only
 * through these getters, setters and the all-fields constructor. Unlike the message and group-user
 * entities, it keeps no DaoSession, so it has no delete, update or refresh shortcuts and all
 * persistence goes through the DAO.
 */
package com.misaria.chappy.database;

/**
 * Entity mapped to table "DB__EVENT".
 */
public class DB_Event {

    /**
     * Primary key mapped to the "_id" column; null until the row is inserted, after which
     * DB_EventDao writes the SQLite row id back here.
     */
    private Long id;
    /**
     * Column that DB_EventDao._queryDB_User_Shared_events filters on when it builds a DB_User's
     * shared events list.
     */
    private Long cid;
    private Long topic_id;
    private Long message_id;
    /**
     * The DAO stores each Date as epoch milliseconds in an INTEGER column and rebuilds it with new
     * Date(millis); the Date carries no zone, and the separate timezone string is stored on its
     * own.
     */
    private java.util.Date created_on;
    private java.util.Date start_time;
    private java.util.Date end_time;
    private String timezone;
    private Long duration;
    /**
     * Floats are widened to double when bound and read back with getFloat, so they round-trip at
     * float precision.
     */
    private Float longitude;
    private Float latitude;
    private String address;
    private String location_name;
    private String title;
    private String description;
    /**
     * all_day and deleted are stored as 1 or 0, and any nonzero column value reads back as true.
     */
    private Boolean all_day;
    private String reminder;
    private Integer status;
    private Boolean deleted;

    public DB_Event() {
    }

    public DB_Event(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the columns 0 to 18 that DB_EventDao.readEntity passes in. Several
     * neighbours share a type, such as three Dates and runs of Strings, so swapping two of them
     * compiles silently and stores the values in the wrong fields.
     */
    public DB_Event(Long id, Long cid, Long topic_id, Long message_id, java.util.Date created_on, java.util.Date start_time, java.util.Date end_time, String timezone, Long duration, Float longitude, Float latitude, String address, String location_name, String title, String description, Boolean all_day, String reminder, Integer status, Boolean deleted) {
        this.id = id;
        this.cid = cid;
        this.topic_id = topic_id;
        this.message_id = message_id;
        this.created_on = created_on;
        this.start_time = start_time;
        this.end_time = end_time;
        this.timezone = timezone;
        this.duration = duration;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
        this.location_name = location_name;
        this.title = title;
        this.description = description;
        this.all_day = all_day;
        this.reminder = reminder;
        this.status = status;
        this.deleted = deleted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public Long getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(Long topic_id) {
        this.topic_id = topic_id;
    }

    public Long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(Long message_id) {
        this.message_id = message_id;
    }

    public java.util.Date getCreated_on() {
        return created_on;
    }

    public void setCreated_on(java.util.Date created_on) {
        this.created_on = created_on;
    }

    public java.util.Date getStart_time() {
        return start_time;
    }

    public void setStart_time(java.util.Date start_time) {
        this.start_time = start_time;
    }

    public java.util.Date getEnd_time() {
        return end_time;
    }

    public void setEnd_time(java.util.Date end_time) {
        this.end_time = end_time;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocation_name() {
        return location_name;
    }

    public void setLocation_name(String location_name) {
        this.location_name = location_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getAll_day() {
        return all_day;
    }

    public void setAll_day(Boolean all_day) {
        this.all_day = all_day;
    }

    public String getReminder() {
        return reminder;
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

}
