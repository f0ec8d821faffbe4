/*
 * Maps DB_User entities to and from rows of the DB__USER SQLite table for greenDAO. createTable
 * and dropTable manage the schema, and bindValues writes an entity's fields into a prepared
 * statement. The readEntity overloads and readKey turn cursor rows back into entities. One column
 * order is shared by the Properties ordinals, the CREATE TABLE text, the bind indexes (ordinal
 * plus one) and the cursor offsets (ordinal plus base offset), so adding or moving a column means
 * changing all four together. Entities attached by this DAO receive the DaoSession passed to the
 * two-argument constructor.
 */
package com.misaria.chappy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "DB__USER".
*/
public class DB_UserDao extends AbstractDao<DB_User, Long> {

    /**
     * Table name; the SQL strings below spell the same name out as literals, so a rename has to
     * touch them too.
     */
    public static final String TABLENAME = "DB__USER";

    /**
     * Properties of entity DB_User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property records its ordinal, Java type, field name, whether it is the primary key,
         * and its column name; Id is the only primary key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User_id = new Property(1, String.class, "user_id", false, "USER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Display_name = new Property(3, String.class, "display_name", false, "DISPLAY_NAME");
        public final static Property Nick = new Property(4, String.class, "nick", false, "NICK");
        public final static Property Mobile = new Property(5, String.class, "mobile", false, "MOBILE");
        public final static Property Status = new Property(6, String.class, "status", false, "STATUS");
        public final static Property Online_status = new Property(7, Boolean.class, "online_status", false, "ONLINE_STATUS");
        public final static Property Pic_localurl = new Property(8, String.class, "pic_localurl", false, "PIC_LOCALURL");
        public final static Property Pic_url = new Property(9, String.class, "pic_url", false, "PIC_URL");
        public final static Property Contact_type = new Property(10, String.class, "contact_type", false, "CONTACT_TYPE");
        public final static Property Is_group = new Property(11, Boolean.class, "is_group", false, "IS_GROUP");
        /**
         * The primitive boolean and int properties and the two Date properties match the NOT NULL
         * columns in createTable, while the Boolean and String properties may be null.
         */
        public final static Property Registered = new Property(12, boolean.class, "registered", false, "REGISTERED");
        public final static Property Is_iphone = new Property(13, boolean.class, "is_iphone", false, "IS_IPHONE");
        public final static Property Thumbnail = new Property(14, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Media_url = new Property(15, String.class, "media_url", false, "MEDIA_URL");
        public final static Property Need_to_update = new Property(16, Boolean.class, "need_to_update", false, "NEED_TO_UPDATE");
        public final static Property Need_to_download_pic = new Property(17, Boolean.class, "need_to_download_pic", false, "NEED_TO_DOWNLOAD_PIC");
        /**
         * Dates are stored as INTEGER milliseconds since the epoch, written with getTime and read
         * back with new Date(long).
         */
        public final static Property LastActive = new Property(18, java.util.Date.class, "lastActive", false, "LAST_ACTIVE");
        public final static Property Blocked = new Property(19, boolean.class, "blocked", false, "BLOCKED");
        public final static Property Unseen_count = new Property(20, int.class, "unseen_count", false, "UNSEEN_COUNT");
        public final static Property Cansend = new Property(21, boolean.class, "cansend", false, "CANSEND");
        public final static Property Show_in_main_list = new Property(22, boolean.class, "show_in_main_list", false, "SHOW_IN_MAIN_LIST");
        public final static Property Last_msg_timestamp = new Property(23, java.util.Date.class, "last_msg_timestamp", false, "LAST_MSG_TIMESTAMP");
        public final static Property Flags = new Property(24, int.class, "flags", false, "FLAGS");
        public final static Property About = new Property(25, String.class, "about", false, "ABOUT");
    }

    /**
     * Null when the one-argument constructor was used; attachEntity hands this value to every
     * entity it attaches.
     */
    private DaoSession daoSession;


    /**
     * Leaves daoSession null, so entities attached through this instance get a null session.
     */
    public DB_UserDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession passes itself here; the reference is kept for attachEntity.
     */
    public DB_UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on both the table and its index. With ifNotExists true, a second
        // call on an existing schema does nothing; with false, it fails because the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY makes the id SQLite's rowid, which is why updateKeyAfterInsert
        // can use the insert's rowId as the key.
        db.execSQL("CREATE TABLE " + constraint + "\"DB__USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" TEXT UNIQUE ," + // 1: user_id
                "\"NAME\" TEXT," + // 2: name
                "\"DISPLAY_NAME\" TEXT," + // 3: display_name
                "\"NICK\" TEXT," + // 4: nick
                "\"MOBILE\" TEXT," + // 5: mobile
                "\"STATUS\" TEXT," + // 6: status
                "\"ONLINE_STATUS\" INTEGER," + // 7: online_status
                "\"PIC_LOCALURL\" TEXT," + // 8: pic_localurl
                "\"PIC_URL\" TEXT," + // 9: pic_url
                "\"CONTACT_TYPE\" TEXT," + // 10: contact_type
                "\"IS_GROUP\" INTEGER," + // 11: is_group
                "\"REGISTERED\" INTEGER NOT NULL ," + // 12: registered
                "\"IS_IPHONE\" INTEGER NOT NULL ," + // 13: is_iphone
                "\"THUMBNAIL\" TEXT," + // 14: thumbnail
                "\"MEDIA_URL\" TEXT," + // 15: media_url
                "\"NEED_TO_UPDATE\" INTEGER," + // 16: need_to_update
                "\"NEED_TO_DOWNLOAD_PIC\" INTEGER," + // 17: need_to_download_pic
                "\"LAST_ACTIVE\" INTEGER NOT NULL ," + // 18: lastActive
                "\"BLOCKED\" INTEGER NOT NULL ," + // 19: blocked
                "\"UNSEEN_COUNT\" INTEGER NOT NULL ," + // 20: unseen_count
                "\"CANSEND\" INTEGER NOT NULL ," + // 21: cansend
                "\"SHOW_IN_MAIN_LIST\" INTEGER NOT NULL ," + // 22: show_in_main_list
                "\"LAST_MSG_TIMESTAMP\" INTEGER NOT NULL ," + // 23: last_msg_timestamp
                "\"FLAGS\" INTEGER NOT NULL ," + // 24: flags
                "\"ABOUT\" TEXT);"); // 25: about
        // The UNIQUE constraint on USER_ID means inserting a second row with the same non-null
        // USER_ID fails, while several NULL values are allowed.
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB__USER_USER_ID ON DB__USER" +
                " (\"USER_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails; SQLite drops the USER_ID index
        // together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_User entity) {
        // Clears earlier bindings so any nullable field skipped below stays SQL NULL instead of
        // keeping a previous entity's value, since the statement is reused for later entities.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite assigns the next rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindString(2, user_id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(4, display_name);
        }
 
        String nick = entity.getNick();
        if (nick != null) {
            stmt.bindString(5, nick);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(6, mobile);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(7, status);
        }
 
        Boolean online_status = entity.getOnline_status();
        if (online_status != null) {
            // Nullable Booleans are written as 1 or 0 and left NULL when absent, so readEntity can
            // tell false apart from unknown by using isNull.
            stmt.bindLong(8, online_status ? 1L: 0L);
        }
 
        String pic_localurl = entity.getPic_localurl();
        if (pic_localurl != null) {
            stmt.bindString(9, pic_localurl);
        }
 
        String pic_url = entity.getPic_url();
        if (pic_url != null) {
            stmt.bindString(10, pic_url);
        }
 
        String contact_type = entity.getContact_type();
        if (contact_type != null) {
            stmt.bindString(11, contact_type);
        }
 
        Boolean is_group = entity.getIs_group();
        if (is_group != null) {
            stmt.bindLong(12, is_group ? 1L: 0L);
        }
        // Primitive flags are always bound, which matches their NOT NULL columns.
        stmt.bindLong(13, entity.getRegistered() ? 1L: 0L);
        stmt.bindLong(14, entity.getIs_iphone() ? 1L: 0L);
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(15, thumbnail);
        }
 
        String media_url = entity.getMedia_url();
        if (media_url != null) {
            stmt.bindString(16, media_url);
        }
 
        Boolean need_to_update = entity.getNeed_to_update();
        if (need_to_update != null) {
            stmt.bindLong(17, need_to_update ? 1L: 0L);
        }
 
        Boolean need_to_download_pic = entity.getNeed_to_download_pic();
        if (need_to_download_pic != null) {
            stmt.bindLong(18, need_to_download_pic ? 1L: 0L);
        }
        // lastActive and last_msg_timestamp must be non-null, because getTime is called on them
        // without a check; a Date of 1000 ms is stored as 1000 and read back as the same instant.
        stmt.bindLong(19, entity.getLastActive().getTime());
        stmt.bindLong(20, entity.getBlocked() ? 1L: 0L);
        // unseen_count and flags are int values widened to long for binding.
        stmt.bindLong(21, entity.getUnseen_count());
        stmt.bindLong(22, entity.getCansend() ? 1L: 0L);
        stmt.bindLong(23, entity.getShow_in_main_list() ? 1L: 0L);
        stmt.bindLong(24, entity.getLast_msg_timestamp().getTime());
        stmt.bindLong(25, entity.getFlags());
 
        // about is ordinal 25 and therefore bind index 26, the last parameter.
        String about = entity.getAbout();
        if (about != null) {
            stmt.bindString(26, about);
        }
    }

    @Override
    protected void attachEntity(DB_User entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session, which is null if the DAO was built with the
        // one-argument constructor.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this table's columns at offset: with offset 0, a row whose _id
        // is 5 yields 5L, and a NULL _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_User readEntity(Cursor cursor, int offset) {
        // Reads 26 consecutive columns starting at offset, in the constructor's parameter order;
        // offset is non-zero when this table's columns do not start at the cursor's first column.
        // Stored booleans become true for any non-zero number, so 0 reads as false and 1 as true,
        // and nullable columns that are NULL become null.
        DB_User entity = new DB_User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // display_name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nick
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // mobile
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // status
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // online_status
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pic_localurl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // pic_url
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // contact_type
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // is_group
            cursor.getShort(offset + 12) != 0, // registered
            cursor.getShort(offset + 13) != 0, // is_iphone
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // thumbnail
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // media_url
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // need_to_update
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // need_to_download_pic
            new java.util.Date(cursor.getLong(offset + 18)), // lastActive
            cursor.getShort(offset + 19) != 0, // blocked
            cursor.getInt(offset + 20), // unseen_count
            cursor.getShort(offset + 21) != 0, // cansend
            cursor.getShort(offset + 22) != 0, // show_in_main_list
            new java.util.Date(cursor.getLong(offset + 23)), // last_msg_timestamp
            cursor.getInt(offset + 24), // flags
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25) // about
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_User entity, int offset) {
        // Uses the same column mapping as the constructor-based readEntity but overwrites the
        // fields of an existing entity in place, so the two methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplay_name(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNick(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMobile(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOnline_status(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setPic_localurl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPic_url(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setContact_type(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIs_group(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setRegistered(cursor.getShort(offset + 12) != 0);
        entity.setIs_iphone(cursor.getShort(offset + 13) != 0);
        entity.setThumbnail(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setMedia_url(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setNeed_to_update(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setNeed_to_download_pic(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setLastActive(new java.util.Date(cursor.getLong(offset + 18)));
        entity.setBlocked(cursor.getShort(offset + 19) != 0);
        entity.setUnseen_count(cursor.getInt(offset + 20));
        entity.setCansend(cursor.getShort(offset + 21) != 0);
        entity.setShow_in_main_list(cursor.getShort(offset + 22) != 0);
        entity.setLast_msg_timestamp(new java.util.Date(cursor.getLong(offset + 23)));
        entity.setFlags(cursor.getInt(offset + 24));
        entity.setAbout(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_User entity, long rowId) {
        // The row id SQLite returns is the stored _id, so it is copied into the entity and
        // returned as the key; for example, an insert with rowId 42 sets id to 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_User entity) {
        // A null entity gives a null key, and an entity that has not been inserted returns its
        // null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
