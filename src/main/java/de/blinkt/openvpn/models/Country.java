package de.blinkt.openvpn.models;

/**
 * A country row of Adapter_Countries: its name and the file name of its flag under assets/flags.
 */
public class Country {
    private String name;
    private String flagName;

    public String getName() {
        return name;
    }

    public String getFlagName() {
        return flagName;
    }
}
