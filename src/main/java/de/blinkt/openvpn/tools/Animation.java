package de.blinkt.openvpn.tools;

/**
 * An animation that tells its AnimationListener when it ends.
 */
public class Animation {
}
