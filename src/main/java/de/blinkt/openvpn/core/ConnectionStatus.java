package de.blinkt.openvpn.core;

/**
 * The levels a VPN connection passes through, as VpnStatus reports them.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NOTCONNECTED,
    LEVEL_REVOKED
}
