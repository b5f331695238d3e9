/*
 * Builds a Tunnel from the profile named in the start intent and runs it on its own thread,
 * stopping any earlier tunnel first. The tunnel reports back through onState and onBytes, which
 * move to the main thread through mHandler and drop everything once mTunnel is null, so a stopped
 * tunnel cannot change the status again. The quota values set by applySettings feed onBytes, which
 * stops a free plan's tunnel once its quota is used up. Clients binding with START_SERVICE get
 * mBinder, whose stopVPN ends the tunnel.
 */
package de.blinkt.openvpn.core;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.models.Server;

import java.util.Locale;

/**
 * Runs the tunnel of one profile. At start it broadcasts "UsedTraffic" to its own package and
 * applies the "ServiceStarted" answers: the free quota, DNS and kill switch, and the time zone.
 * It reports every state and the byte counts through VpnStatus.
 */
public class OpenVPNService extends VpnService implements Tunnel.Listener {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    /**
     * Main-thread handler; tunnel callbacks are posted here so they run on the same thread as the
     * settings receiver.
     */
    private Handler mHandler;
    private Tunnel mTunnel;
    private VpnProfile mProfile;
    private long mConnectedSince;
    /**
     * Traffic already used before this connection, in the megabyte units that the quota check in
     * onBytes adds to.
     */
    private float mUsedTraffic;
    private float mQuotaTotal;
    private boolean mFreePlan;

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            // replaceConnection is not used; every stop request ends the tunnel the same way.
            return OpenVPNService.this.stopVPN();
        }
    };

    private final BroadcastReceiver mServiceStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applySettings(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(getMainLooper());
        // Registered for the service's whole life, and unregistered in onDestroy, so settings
        // answers arrive even before a tunnel starts.
        registerReceiver(mServiceStartedReceiver, new IntentFilter("ServiceStarted"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mServiceStartedReceiver);
        if (mTunnel != null)
            mTunnel.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A new start replaces a running tunnel instead of running two.
        if (mTunnel != null)
            mTunnel.stop();
        mProfile = profile;
        String password = profile.mPassword;
        // An empty stored password falls back to the one cached for this profile's UUID.
        if (TextUtils.isEmpty(password))
            password = OpenVPNStatusService.getCachedPassword(profile.getUUIDString(), OpenVPNStatusService.TYPE_AUTH);
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", R.string.building_configration, ConnectionStatus.LEVEL_START);
        // The port string must be a number after trimming, e.g. "1194 " parses as 1194.
        mTunnel = new Tunnel(profile.mServerName, Integer.parseInt(profile.mServerPort.trim()), profile.mUseUdp,
                profile.mUsername, password, this);
        mTunnel.setApps(profile.mAllowedAppsVpn, profile.mAllowedAppsVpnAreDisallowed);

        // Restricted to this package; the receiver registered in onCreate handles the
        // ServiceStarted answer through applySettings.
        Intent usedTraffic = new Intent("UsedTraffic");
        usedTraffic.setPackage(getPackageName());
        sendBroadcast(usedTraffic);

        // The tunnel runs on its own thread; its callbacks come back through onState and onBytes.
        new Thread(mTunnel, "Tunnel").start();
        return START_NOT_STICKY;
    }

    private void applySettings(Intent answer) {
        // Missing extras mean no earlier traffic, no quota and a paid plan, so the quota stop
        // never fires.
        mUsedTraffic = answer.getFloatExtra("used_traffic", 0);
        mQuotaTotal = answer.getFloatExtra("quota_total", 0);
        mFreePlan = answer.getBooleanExtra("is_free_plan", false);
        if (mTunnel != null) {
            // DNS servers are set only when dns_leak is true; the kill switch is set either way
            // and is off when its extra is absent.
            if (answer.getBooleanExtra("dns_leak", false))
                mTunnel.setDns(answer.getStringExtra("dns1"), answer.getStringExtra("dns2"));
            mTunnel.setKillSwitch(answer.getBooleanExtra("kill_switch", false));
        }
        Server server = (Server) answer.getSerializableExtra("server");
        if (answer.getBooleanExtra("time_zone", false) && server != null && !TextUtils.isEmpty(server.getTimeZone())) {
            String selected = answer.getStringExtra("selected_timezone_servers");
            String id = server.getId() + ";;";
            // The time zone applies when time_zone_all is true (its default) or the server's id is
            // in the ";;" list, e.g. id 7 matches "7;;" or "3;;7;;".
            if (answer.getBooleanExtra("time_zone_all", true) || selected.startsWith(id) || selected.contains(";;" + id))
                ((AlarmManager) getSystemService(ALARM_SERVICE)).setTimeZone(server.getTimeZone());
        }
    }

    @Override
    public void onState(String state, String message, int resId, ConnectionStatus level) {
        mHandler.post(() -> {
            // Drops callbacks that arrive after stopVPN or a disconnect has cleared mTunnel.
            if (mTunnel == null)
                return;
            VpnStatus.updateStateString(state, message, resId, level);
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                mConnectedSince = System.currentTimeMillis();
                VpnStatus.setConnectedVPN(mProfile.getUUIDString());
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                // A disconnect reported by the tunnel clears it and stops the service without
                // posting NOPROCESS, which only stopVPN does.
                mTunnel = null;
                stopSelf();
            }
        });
    }

    @Override
    public void onBytes(long in, long out) {
        mHandler.post(() -> {
            if (mTunnel == null)
                return;
            VpnStatus.updateByteCount(in, out);
            Intent time = new Intent("connectionReceiver");
            // Epoch milliseconds as a string, 0 until the first connected state.
            time.putExtra("connection_time", String.valueOf(mConnectedSince));
            time.setPackage(getPackageName());
            sendBroadcast(time);
            // Bytes become MB through two divisions by 1024 and are added to earlier usage: with
            // 900 used, a quota of 1000 and 104857600 bytes this session (100 MB), 1000 >= 1000
            // stops the tunnel. A quota of 0 never stops it.
            if (mFreePlan && mQuotaTotal > 0 && mUsedTraffic + (in + out) / 1024f / 1024f >= mQuotaTotal) {
                Intent finished = new Intent("traffic_finished");
                finished.setPackage(getPackageName());
                sendBroadcast(finished);
                stopVPN();
            }
        });
    }

    /**
     * Ends the tunnel; false when none was running.
     */
    boolean stopVPN() {
        if (mTunnel == null)
            return false;
        mTunnel.stop();
        mTunnel = null;
        // NOPROCESS is posted here because onState ignores everything once mTunnel is null.
        VpnStatus.updateStateString("NOPROCESS", "No process running", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }

    /**
     * The size as "&lt;number&gt; &lt;unit&gt;" with the unit B, KB, MB or GB in steps of 1024, for
     * example "1.5 KB"; a speed gets "/s" after the unit.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        String[] units = {"B", "KB", "MB", "GB"};
        // exp is the floor of the base-1024 logarithm, capped at GB, e.g. 3145728 bytes gives exp
        // 2 and "3.0 MB".
        int exp = bytes < 1024 ? 0 : Math.min((int) (Math.log(bytes) / Math.log(1024)), units.length - 1);
        // Below 1024 bytes the count is shown whole, e.g. "512 B"; above that it gets one decimal,
        // formatted in English so the separator is a dot.
        String number = exp == 0 ? String.valueOf(bytes)
                : String.format(Locale.ENGLISH, "%.1f", bytes / Math.pow(1024, exp));
        return number + " " + units[exp] + (speed ? "/s" : "");
    }
}
