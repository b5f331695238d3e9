package de.blinkt.openvpn.models;

import java.io.Serializable;

/**
 * One downloadable OpenVPN configuration of a server: its name (such as "TCP 443") and the URL of
 * its .ovpn file. A config counts as open until a port probe finds it closed.
 */
public class Config implements Serializable {
    private String name;
    private String config;
    private boolean selected;
    private boolean open = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
