/*
 * Plain holder for one row of DB__MESSAGE_ACK_RECEIVED, with every field a nullable wrapper so an
 * unset column stays null. It keeps no session or DAO reference and has no delete, update or
 * refresh methods, so all reads and writes go through its DAO.
 */
package com.misaria.chappy.database;

/**
 * Entity mapped to table "DB__MESSAGE_ACK_RECEIVED".
 */
public class DB_MessageAckReceived {

    private Long id;
    /**
     * The DAO stores this as epoch milliseconds in an INTEGER column and rebuilds it as a new Date
     * on read.
     */
    private java.util.Date time;
    private Boolean delievered;
    private Boolean seen;
    private Boolean reverted;
    private Long ack_sender;
    private Long self_mid;

    public DB_MessageAckReceived() {
    }

    public DB_MessageAckReceived(Long id) {
        this.id = id;
    }

    /**
     * The parameters follow the column order 0 to 6 that the DAO's readEntity uses when it builds
     * an instance from a cursor row.
     */
    public DB_MessageAckReceived(Long id, java.util.Date time, Boolean delievered, Boolean seen, Boolean reverted, Long ack_sender, Long self_mid) {
        this.id = id;
        this.time = time;
        this.delievered = delievered;
        this.seen = seen;
        this.reverted = reverted;
        this.ack_sender = ack_sender;
        this.self_mid = self_mid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getTime() {
        return time;
    }

    public void setTime(java.util.Date time) {
        this.time = time;
    }

    public Boolean getDelievered() {
        return delievered;
    }

    public void setDelievered(Boolean delievered) {
        this.delievered = delievered;
    }

    public Boolean getSeen() {
        return seen;
    }

    public void setSeen(Boolean seen) {
        this.seen = seen;
    }

    public Boolean getReverted() {
        return reverted;
    }

    public void setReverted(Boolean reverted) {
        this.reverted = reverted;
    }

    public Long getAck_sender() {
        return ack_sender;
    }

    public void setAck_sender(Long ack_sender) {
        this.ack_sender = ack_sender;
    }

    public Long getSelf_mid() {
        return self_mid;
    }

    public void setSelf_mid(Long self_mid) {
        this.self_mid = self_mid;
    }

}
