package de.blinkt.openvpn.activities;

import android.app.Activity;

/**
 * The import screen that an import intent names; Act_Connect imports the config itself.
 */
public class ConfigConverter extends Activity {
}
