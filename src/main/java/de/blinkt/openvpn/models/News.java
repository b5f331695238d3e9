/*
 * A plain data holder for one news item, with no logic beyond getters and setters. date_time is
 * kept as the text received and is never parsed into a date.
 */
package de.blinkt.openvpn.models;

/**
 * One news item of the account, as the user/news endpoint sends it.
 */
public class News {
    private int id;
    private String date_time;
    private String msg;
    private String title;
    private boolean read;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
