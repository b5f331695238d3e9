package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

/**
 * Writes every VPN state change to the log for the life of the application.
 */
public class StatusListener implements VpnStatus.StateListener {

    public void init(Context context) {
        VpnStatus.addStateListener(this);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Log.i("VpnStatus", state + " " + level + " " + logmessage);
    }

    @Override
    public void setConnectedVPN(String uuid) {
        Log.i("VpnStatus", "connected profile " + uuid);
    }
}
