/*
 * Plain holder for one REQUEST row. RequestDao.readEntity fills it and bindValues writes it. The
 * id stays null until insert, when updateKeyAfterInsert sets it to the new row id.
 */
package com.meldelix.core.net.dao;

/**
 * Entity mapped to table "REQUEST": a stored non-immediate request (greenDAO entity form).
 */
public class Request {

    /**
     * Null for a row not yet inserted; bindValues then leaves the _id slot unbound, so SQLite
     * assigns the next AUTOINCREMENT value.
     */
    private Long id;
    /** Class name of the owning client. */
    private String clientId;
    /** The serialized BaseRequest. */
    private byte[] data;
    private int priority;
    /**
     * RequestDao writes this as 1 or 0 and reads any nonzero value back as true.
     */
    private boolean wifiOnly;
    /** Wall-clock ms when stored. */
    private long created;

    public Request(Long id, String clientId, byte[] data, int priority, boolean wifiOnly, long created) {
        this.id = id;
        this.clientId = clientId;
        this.data = data;
        this.priority = priority;
        this.wifiOnly = wifiOnly;
        this.created = created;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

}
