/*
 * Callback contract that receives the Animation once it has finished.
 */
package de.blinkt.openvpn.tools;

public interface AnimationListener {
    void onAnimationEnd(Animation animation);
}
