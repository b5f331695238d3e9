/*
 * Holds the last connection state, the connected profile's UUID and the last byte totals in static
 * fields, so every part of the process reads the same values. Producers call updateStateString,
 * setConnectedVPN and updateByteCount; each stores the new value first and then calls each
 * registered listener, in order of registration, on the caller's thread. A state listener gets the
 * current state replayed when it registers, while a byte count listener hears only the next
 * update. The listener lists are copy-on-write, so a listener may add or remove listeners during a
 * callback without disturbing the loop in progress.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixrono.vpn.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-wide state of the VPN connection and its byte counts, handed on to every listener.
 */
public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final String TAG = "VpnStatus";
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    /**
     * The state before any VPN process runs; it is what a new listener hears until the first
     * update.
     */
    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "No process running";
    private static int mLastStateResId = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastConnectedVPNUUID;
    private static long mLastIn, mLastOut;

    /**
     * The listener hears the current state at once, then every change.
     */
    public static void addStateListener(StateListener sl) {
        // A listener that is already registered is neither added again nor replayed to.
        if (!stateListeners.contains(sl)) {
            stateListeners.add(sl);
            sl.updateState(mLastState, mLastStateMessage, mLastStateResId, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener sl) {
        stateListeners.remove(sl);
    }

    public static void addByteCountListener(ByteCountListener bl) {
        if (!byteCountListeners.contains(bl))
            byteCountListeners.add(bl);
    }

    public static void removeByteCountListener(ByteCountListener bl) {
        byteCountListeners.remove(bl);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLastState = state;
        mLastStateMessage = msg;
        mLastStateResId = resid;
        mLastLevel = level;
        for (StateListener sl : stateListeners)
            sl.updateState(state, msg, resid, level);
    }

    public static void setConnectedVPN(String uuid) {
        mLastConnectedVPNUUID = uuid;
        for (StateListener sl : stateListeners)
            sl.setConnectedVPN(uuid);
    }

    public static String getLastConnectedVPNProfile() {
        return mLastConnectedVPNUUID;
    }

    public static boolean isVPNConnected() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static boolean isVPNActive() {
        // Any level other than not-connected and revoked counts as active, so this is true in more
        // cases than isVPNConnected, which needs LEVEL_CONNECTED.
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && mLastLevel != ConnectionStatus.LEVEL_REVOKED;
    }

    /**
     * The message of the last state, or its localized name when it came without one.
     */
    public static String getLastCleanLogMessage(Context c) {
        // With an empty message and a resource id, such as NOPROCESS stored with "" and
        // R.string.state_noprocess, the localized string comes back; with id 0 the message is
        // returned even when it is empty or null.
        if (!TextUtils.isEmpty(mLastStateMessage) || mLastStateResId == 0)
            return mLastStateMessage;
        return c.getString(mLastStateResId);
    }

    /**
     * Takes the totals of the current session; a total lower than the last one starts a new
     * session, whose whole total is the difference.
     */
    public static void updateByteCount(long in, long out) {
        // Example: a last total of 1000 and a new one of 1500 give a diff of 500; a new total of
        // 200 after 1500 gives 200, the whole of the new session.
        long diffIn = in >= mLastIn ? in - mLastIn : in;
        long diffOut = out >= mLastOut ? out - mLastOut : out;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener bl : byteCountListeners)
            bl.updateByteCount(in, out, diffIn, diffOut);
    }

    public static void logError(int resourceId) {
        Log.e(TAG, "error resource " + resourceId);
    }

    public static void logException(String context, Exception e) {
        Log.e(TAG, context + ": " + e.getMessage(), e);
    }
}
