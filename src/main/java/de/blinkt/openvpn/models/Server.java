/*
 * A data holder for one server, with no logic beyond getters and setters. It is Serializable, and
 * its configs list holds Config objects, which are Serializable too, so a server serializes
 * together with its configurations.
 */
package de.blinkt.openvpn.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One VPN server of the account's list. The field names are the keys of the "serversJson"
 * preference that Gson writes and fetchServersFromSharedPreferences reads back.
 */
public class Server implements Serializable {
    private String shortName;
    private String ip;
    private int id;
    private boolean fav;
    private int ping_time;
    private String country;
    private String timeZone;
    private String image;
    private String speed_test_url;
    /**
     * Marks a server that a free account is not given: in ConnectTest a free user whose servers
     * are all premium ends up with no server chosen.
     */
    private boolean premium;
    /**
     * getConfigs returns this list itself, not a copy, so changes made through it, such as a
     * Config's open flag, change the server. It stays null until set.
     */
    private ArrayList<Config> configs;

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public int getPing_time() {
        return ping_time;
    }

    public void setPing_time(int ping_time) {
        this.ping_time = ping_time;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSpeed_test_url() {
        return speed_test_url;
    }

    public void setSpeed_test_url(String speed_test_url) {
        this.speed_test_url = speed_test_url;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public ArrayList<Config> getConfigs() {
        return configs;
    }

    public void setConfigs(ArrayList<Config> configs) {
        this.configs = configs;
    }
}
