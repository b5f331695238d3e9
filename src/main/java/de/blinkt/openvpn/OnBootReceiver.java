/*
 * Handles boot and package-replace broadcasts. It may start SecureWifiService, and when
 * auto-connect is on and the user is premium or has quota left, it relaunches the saved profile
 * through LaunchVPN. On that path the same instance registers as a VpnStatus state and byte-count
 * listener. updateByteCount keeps a running MB total, and updateState copies it into
 * ICSOpenVPNApplication when a connected session drops, then may redial. Other actions reuse the
 * class to answer a "UsedTraffic" query with a "ServiceStarted" broadcast, or to set the static
 * flags that block redial.
 */
package de.blinkt.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;

public class OnBootReceiver extends BroadcastReceiver implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
    private SharedPreferences prefs;
    private ConnectionStatus level;
    /**
     * Kept from onReceive because the listener callbacks receive no Context. For the
     * boot-registered instance this is the boot broadcast's context, used for resources and for
     * launching the VPN.
     */
    private Context context;
    private ServiceStartedReceiver serviceStartedReceiver = new ServiceStartedReceiver();
    private TrafficFinishedReceiver trafficFinishedReceiver = new TrafficFinishedReceiver();
    // Static, because a phone makes a new receiver for each broadcast while the listener is the
    // one that boot registered.
    private static boolean manually_disconnected = false;
    private boolean trafficFinishedReceiverRegistered = false;
    /**
     * Set by a "traffic_finished" broadcast and never cleared in this class, so it blocks redial
     * for free users for the rest of the process.
     */
    private static boolean traffic_finished = false;
    private DisconnectReceiver receiver = new DisconnectReceiver();
    /**
     * Starts at -1, becomes 1 on LEVEL_CONNECTED and 0 after a not-connected state. Redial logic
     * runs only on the 1 to not-connected transition, so a failure before connecting does nothing.
     */
    private int connected = -1;
    /**
     * In MB: the application total at the last byte-count update plus this session's bytes.
     */
    private float used_traffic = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();

        prefs = Preferences.getDefaultSharedPreferences(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.e("boot", "received");


            // The service starts here only if the scan list is non-empty, so with Wi-Fi off or no
            // scan yet this start is skipped.
            if (prefs.getBoolean("secure_wifi", false)) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    List<ScanResult> results = wifi.getScanResults();
                    if (results != null) {
                        if (results.size() != 0) {
                            Intent service = new Intent(context, SecureWifiService.class);
                            context.startService(service);
                        }
                    }
                }
            }

            if (!prefs.getBoolean("auto_connect", false))
                return;
            Log.e("action", action);
            // Defaults to 600 when never stored, so a fresh install counts as having quota.
            float remaining = prefs.getFloat("remaining", 600);
            Log.e("remaining", " " + remaining);

            // A free user whose remaining is 0 or less, as written by "traffic_finished", gets no
            // auto-connect and no second service start.
            if (ICSOpenVPNApplication.isPremium() || remaining > 0) {

                String uuid = prefs.getString("uuid", "");

                VpnProfile profile = ProfileManager.get(context, uuid);
                Log.e("uuid", uuid);
                if (profile != null) {
                    Log.e("bootProfile", "not null");


                    // Listeners are added before launching so the first LEVEL_CONNECTED is seen;
                    // connected must reach 1 for a later drop to trigger redial. Each boot adds a
                    // new instance, and nothing here removes it.
                    VpnStatus.addStateListener(this);
                    VpnStatus.addByteCountListener(this);
                    launchVPN(profile, context);
                } else {
                    Log.e("bootProfile", "null");

                }

                // Unlike the start above, this one does not depend on scan results and happens
                // only on the auto-connect path.
                if (prefs.getBoolean("secure_wifi", false)) {
                    Intent i = new Intent(context, SecureWifiService.class);
                    context.startService(i);
                }
            }
        }


        else if ("UsedTraffic".equalsIgnoreCase(action)) {

            // Replies to a "UsedTraffic" query with the current traffic total and settings. Here
            // is_free_plan comes from isPremium, whereas ServiceStartedReceiver reads the stored
            // preference.
            Intent serviceStarted = new Intent("ServiceStarted");
            serviceStarted.putExtra("used_traffic", ICSOpenVPNApplication.used_traffic);
            serviceStarted.putExtra("dns_leak", prefs.getBoolean("dns_leak", false));
            serviceStarted.putExtra("dns1", prefs.getString("dns1", ""));
            serviceStarted.putExtra("dns2", prefs.getString("dns2", ""));
            serviceStarted.putExtra("kill_switch", prefs.getBoolean("kill_switch", false));
            serviceStarted.putExtra("time_zone", prefs.getBoolean("time_zone", false));
            serviceStarted.putExtra("time_zone_all", prefs.getBoolean("time_zone_all", true));
            serviceStarted.putExtra("selected_timezone_servers", prefs.getString("selected_timezone_servers", ""));
            serviceStarted.putExtra("server", ICSOpenVPNApplication.getServer());
            serviceStarted.putExtra("auto_redial", prefs.getBoolean("auto_redial", false));
            serviceStarted.putExtra("uuid", prefs.getString("uuid", ""));
            // quota_total is stored as a string; a non-numeric value makes parseFloat throw out of
            // onReceive.
            serviceStarted.putExtra("quota_total", Float.parseFloat(prefs.getString("quota_total", "0")));
            serviceStarted.putExtra("is_free_plan", !ICSOpenVPNApplication.isPremium());
            // setPackage limits delivery to receivers in this app.
            serviceStarted.setPackage(context.getPackageName());
            context.sendBroadcast(serviceStarted);
        } else if ("traffic_finished".equalsIgnoreCase(action)) {
            Log.e("bootRec", "traffic_finished");

            // Static fields, so updateState of the boot-registered listener reads them.
            traffic_finished = true;
            manually_disconnected = true;
            SharedPreferences.Editor ed = prefs.edit();

            ed.putFloat("remaining", 0);
            // commit writes synchronously, so remaining is 0 on disk before onReceive returns and
            // the next boot skips auto-connect for free users.
            ed.commit();
        } else if ("disconnectReceiver".equalsIgnoreCase(action)) {
            // Static, so updateState on the boot-registered instance sees it and skips
            // auto-redial.
            manually_disconnected = true;
        }

    }


    /**
     * Saves the current traffic total first, then opens LaunchVPN with the profile UUID as the
     * shortcut extra. FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
     * Activity.
     */
    void launchVPN(VpnProfile profile, Context context) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("used_traffic", ICSOpenVPNApplication.used_traffic);
        ed.apply();
        Intent intent = new Intent(Intent.ACTION_MAIN);


        intent.setClass(context, LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUIDString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("de.blinkt.openvpn.showNoLogWindow", true);


        context.startActivity(intent);


    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    // Converts Arabic-Indic and Extended Arabic-Indic digits to ASCII digits
    private static String arabicToDecimal(String arabicString) {
        // Example: 0x0663 minus (0x0660 - '0') gives '3', and 0x06F5 gives '5'. Every other char,
        // including Latin digits, is copied unchanged.
        char[] chars = new char[arabicString.length()];
        for (int i = 0; i < arabicString.length(); i++) {
            char ch = arabicString.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            chars[i] = ch;
        }
        return new String(chars);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        this.level = level;
        if (level == ConnectionStatus.LEVEL_CONNECTED)
            connected = 1;
        else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            if (connected == 1) {

                // Only a larger session total is copied back, so a stale lower value never shrinks
                // the application counter.
                if (this.used_traffic > ICSOpenVPNApplication.used_traffic) {
                    ICSOpenVPNApplication.used_traffic = this.used_traffic;
                    Log.e("ICSOpenVPNApplication.used_traffic", "updated");

                }

                // The second half reduces to "premium, or traffic not finished". Redial therefore
                // needs no manual disconnect, auto_redial on, and either premium or quota left.
                if ((!manually_disconnected && prefs.getBoolean("auto_redial", false)) && ((!ICSOpenVPNApplication.isPremium() && !traffic_finished) || ICSOpenVPNApplication.isPremium())) {
                    String uuid = prefs.getString("uuid", "");

                    VpnProfile profile = ProfileManager.get(context, uuid);
                    Log.e("con", "from bootReceiver$auto_redial");
                    if (profile != null)
                        launchVPN(profile, context);
                }
                // new_ip is removed on every drop of a connected session, whether or not a redial
                // happened.
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("new_ip");
                ed.apply();


            }
            // Reset so that repeated not-connected updates do not redial again.
            connected = 0;
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

        // in and out are session totals, not deltas, so the result is the whole session's traffic.
        // The string is split at the space into number and unit.
        String trf = OpenVPNService.humanReadableByteCount((in + out), false, context.getResources());
        Log.e("free_used_traffic trf", trf);

        // Localized formatting may use Arabic-Indic digits and that decimal separator; converting
        // both lets Float.parseFloat read the number.
        String mainPart = arabicToDecimal(trf.split(" ")[0]).replace("\u066b", ".");


        // Traffic converted to MB
        float session_traffic = 0;

        String unit = trf.split(" ")[1];
        // Example: "1.5 GB" gives 1536 MB and "512 KB" gives 0.5 MB. Any other unit leaves
        // session_traffic at 0.
        switch (unit) {
            case "B":
                session_traffic = (Float.parseFloat(mainPart) / 1024) / 1024;
                break;
            case "KB":
                session_traffic = Float.parseFloat(mainPart) / 1024;
                break;
            case "MB":
                session_traffic = Float.parseFloat(mainPart);
                break;
            case "GB":
                session_traffic = Float.parseFloat(mainPart) * 1024;
                break;
        }
        // Overwritten on each update, using the application total at that moment as the base.
        used_traffic = ICSOpenVPNApplication.used_traffic + session_traffic;

    }

    private class TrafficFinishedReceiver extends BroadcastReceiver {
        TrafficFinishedReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself after one delivery and clears the registration flag.
            context.unregisterReceiver(trafficFinishedReceiver);
            trafficFinishedReceiverRegistered = false;

        }
    }

    private class DisconnectReceiver extends BroadcastReceiver {
        DisconnectReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same effect as the "disconnectReceiver" action: suppresses auto-redial.
            manually_disconnected = true;

        }
    }

    private class ServiceStartedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads PreferenceManager's default preferences, and takes is_free_plan from the
            // stored key with default false.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            Intent serviceStarted = new Intent("ServiceStarted");
            serviceStarted.putExtra("used_traffic", ICSOpenVPNApplication.used_traffic);
            serviceStarted.putExtra("dns_leak", prefs.getBoolean("dns_leak", false));
            serviceStarted.putExtra("dns1", prefs.getString("dns1", ""));
            serviceStarted.putExtra("dns2", prefs.getString("dns2", ""));
            serviceStarted.putExtra("kill_switch", prefs.getBoolean("kill_switch", false));
            serviceStarted.putExtra("time_zone", prefs.getBoolean("time_zone", false));
            serviceStarted.putExtra("time_zone_all", prefs.getBoolean("time_zone_all", true));
            serviceStarted.putExtra("selected_timezone_servers", prefs.getString("selected_timezone_servers", ""));
            serviceStarted.putExtra("server", ICSOpenVPNApplication.getServer());
            serviceStarted.putExtra("auto_redial", prefs.getBoolean("auto_redial", false));
            serviceStarted.putExtra("uuid", prefs.getString("uuid", ""));
            serviceStarted.putExtra("quota_total", Float.parseFloat(prefs.getString("quota_total", "0")));
            serviceStarted.putExtra("is_free_plan", prefs.getBoolean("is_free_plan", false));
            serviceStarted.setPackage(context.getPackageName());
            context.sendBroadcast(serviceStarted);

            // Unregisters after sending one reply.
            context.unregisterReceiver(serviceStartedReceiver);


        }
    }

}
