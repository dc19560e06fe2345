package com.telterel.cardreader.data;

import com.telterel.addressbook.api.entity.addressBook.Tag;

/**
 * A tag as stored in the local _tags table: the row id, and the edit state of the tags screen,
 * which is kept in memory only.
 */
public class TagDB extends Tag {

    private int dbId;
    private boolean deleted;
    private boolean updated;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
