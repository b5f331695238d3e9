/*
 * Looks up the profile named by the intent's EXTRA_KEY, fills in the username and password saved
 * in default SharedPreferences, and gets VPN consent before starting it. onCreate either opens the
 * system consent screen or, when consent is already held, calls onActivityResult directly with
 * RESULT_OK. Both paths therefore end in onActivityResult, which marks the profile as recently
 * used, starts it and finishes the activity.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Connects a saved profile, given by its UUID, without a screen of its own: asks for VPN consent
 * when the system wants it and takes the credentials the user logged in with.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    /**
     * Request code that onActivityResult checks; with any other code it neither starts the profile
     * nor finishes.
     */
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown UUID gives null, which is logged and ends the activity before any
        // consent is asked.
        mSelectedProfile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (mSelectedProfile == null) {
            VpnStatus.logError(R.string.shortcut_profile_notfound);
            finish();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSelectedProfile.mUsername = prefs.getString("username", "");
        mSelectedProfile.mPassword = prefs.getString("password", "");

        // prepare returns null when this app already holds VPN consent, otherwise the intent for
        // the system consent dialog.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            startActivityForResult(intent, START_VPN_PROFILE);
        } else {
            // Calling the result handler directly keeps one start path whether or not a dialog was
            // shown.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE)
            return;
        if (resultCode == RESULT_OK) {
            ProfileManager.updateLRU(this, mSelectedProfile);
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
        } else {
            VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                    ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
