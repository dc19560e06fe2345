package com.telterel.cardreader.data;

import java.io.Serializable;

/**
 * A webhook the user added: transcribed cards are posted to its URL.
 */
public class Webhook implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String url;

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
}
