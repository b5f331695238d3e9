package de.blinkt.openvpn.fragments;

public class Utils {

    /**
     * The kinds of file that a config can name and the import embeds.
     */
    public enum FileType {
        PKCS12,
        CLIENT_CERTIFICATE,
        CA_CERTIFICATE,
        KEYFILE,
        TLS_AUTH_FILE,
        USERPW_FILE,
        CRL_FILE
    }
}
