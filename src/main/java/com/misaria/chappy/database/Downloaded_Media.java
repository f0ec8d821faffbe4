/*
 * Plain holder pairing two strings, online_url and local_url, with getters and setters and no
 * persistence logic of its own.
 */
package com.misaria.chappy.database;

public class Downloaded_Media {

    private String online_url;
    private String local_url;

    public Downloaded_Media() {
    }

    /**
     * local_url stays null until it is set.
     */
    public Downloaded_Media(String online_url) {
        this.online_url = online_url;
    }

    public Downloaded_Media(String online_url, String local_url) {
        this.online_url = online_url;
        this.local_url = local_url;
    }

    public String getOnline_url() {
        return online_url;
    }

    public void setOnline_url(String online_url) {
        this.online_url = online_url;
    }

    public String getLocal_url() {
        return local_url;
    }

    public void setLocal_url(String local_url) {
        this.local_url = local_url;
    }

}
