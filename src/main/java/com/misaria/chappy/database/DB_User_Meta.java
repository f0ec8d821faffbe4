/*
 * Plain entity for one DB__USER__META row: a key/value pair tied to a user through dbuser_id, with
 * no session and no active-entity methods.
 */
package com.misaria.chappy.database;

/**
 * Entity mapped to table "DB__USER__META".
 */
public class DB_User_Meta {

    /**
     * Null until inserted; DB_User_MetaDao then sets it to the SQLite row id.
     */
    private Long id;
    /**
     * Holds the owning user's row id; DB_User_MetaDao finds a user's entries by matching this
     * column.
     */
    private Long dbuser_id;
    private String meta_key;
    private String meta_value;

    public DB_User_Meta() {
    }

    public DB_User_Meta(Long id) {
        this.id = id;
    }

    public DB_User_Meta(Long id, Long dbuser_id, String meta_key, String meta_value) {
        this.id = id;
        this.dbuser_id = dbuser_id;
        this.meta_key = meta_key;
        this.meta_value = meta_value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDbuser_id() {
        return dbuser_id;
    }

    public void setDbuser_id(Long dbuser_id) {
        this.dbuser_id = dbuser_id;
    }

    public String getMeta_key() {
        return meta_key;
    }

    public void setMeta_key(String meta_key) {
        this.meta_key = meta_key;
    }

    public String getMeta_value() {
        return meta_value;
    }

    public void setMeta_value(String meta_value) {
        this.meta_value = meta_value;
    }

}
