package com.telterel.cardreader.data;

import java.io.Serializable;

/**
 * A Zapier zap of the account: the hook URL that transcribed cards are posted to.
 */
public class Zap implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String url;
    private long dateCreated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }
}
