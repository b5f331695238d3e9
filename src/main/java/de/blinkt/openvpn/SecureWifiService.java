/*
 * Keeps a VPN connection started automatically whenever the device can reach the internet.
 * setAlarm makes the system start this service every 5 s. Each start probes ipinfo.io on a
 * background thread, and if it answers while the last reported VPN level is not connected and no
 * manual disconnect is flagged, the service registers two receivers and opens LaunchVPN for the
 * saved profile. As a VpnStatus listener it records the connection level and the running traffic
 * in MB, and on a connected-to-disconnected change it may redial when auto_redial is on. The prefs
 * field is assigned only in onHandleIntent's thread, so updateState and the receivers depend on
 * that having run first.
 */
package de.blinkt.openvpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.webconnection.WebHttpConnection;

import java.util.Calendar;

public class SecureWifiService extends Service implements VpnStatus.StateListener, VpnStatus.ByteCountListener {

    /**
     * True from onCreate until onDestroy, so other code can tell whether an instance is alive.
     */
    public static boolean active = false;
    /**
     * Set by DisconnectReceiver and TrafficFinishedReceiver and cleared when the probe fails;
     * while true, launchVPN and redial do nothing.
     */
    boolean manually_disconnected = false;
    /**
     * Written by setAlarm and replaced by the application context in onCreate; the probe thread
     * and launchVPN use it.
     */
    private static Context mContext = null;
    private DisconnectReceiver receiver = new DisconnectReceiver();
    ServiceStartedReceiver serviceStartedReceiver = new ServiceStartedReceiver();
    TrafficFinishedReceiver trafficFinishedReceiver = new TrafficFinishedReceiver();
    /**
     * -1 before any state, 1 after LEVEL_CONNECTED, 0 after LEVEL_NOTCONNECTED; only a change from
     * 1 to not connected runs the redial logic.
     */
    private int connected = -1;
    /**
     * Flags that keep each receiver from being registered twice and let onDestroy unregister only
     * what is registered.
     */
    boolean serviceStartedReceiverRegistered = false, trafficFinishedReceiverRegistered = false;
    ConnectionStatus level;
    SharedPreferences prefs;
    int count;

    private boolean traffic_finished = false;
    /**
     * Megabytes: the app-wide counter plus the current session, refreshed on every byte-count
     * update.
     */
    private float used_traffic = 0;

    /**
     * First start is 5 s from now, then every 5000 ms with RTC_WAKEUP. FLAG_CANCEL_CURRENT with
     * the same request code replaces an earlier alarm intent, so repeated calls do not stack.
     */
    public static void setAlarm(Context context) {
        mContext = context;
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(android.content.Context.ALARM_SERVICE);
        Intent myIntent = new Intent(mContext, SecureWifiService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, R.string.app, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 5);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5000, pendingIntent);
        }
    }

    // Converts Arabic-Indic and Persian digits to ASCII digits
    private static String arabicToDecimal(String number) {
        // For example, U+0663 minus (0x0660 - '0') gives '3'; characters outside both ranges are
        // copied unchanged.
        char[] chars = new char[number.length()];
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            chars[i] = ch;
        }
        return new String(chars);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        onHandleIntent();
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        new Handler().postDelayed(() -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean secure_wifi = prefs.getBoolean("secure_wifi", false);
            if (secure_wifi)
                try {
                    startService(new Intent(mContext, SecureWifiService.class));
                } catch (Exception e) {
                }

            else stopSelf();
        }, 5000);//5 sec
        return START_STICKY;
    }

    /**
     * Used only for logging; the HTTP probe decides whether the device is online.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(receiver, new IntentFilter("disconnectReceiver"));
        active = true;

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        if (serviceStartedReceiverRegistered)
            unregisterReceiver(serviceStartedReceiver);
        if (trafficFinishedReceiverRegistered)
            unregisterReceiver(trafficFinishedReceiver);
        active = false;
        super.onDestroy();
    }

    private void onHandleIntent() {
        // Runs the probe off the calling thread; a null result counts as offline.
        new Thread(() -> {
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            Log.e("internet?", isNetworkAvailable() + " ");
            // One-element array so the anonymous class can write the flag.
            boolean[] online = new boolean[1];
            online[0] = false;
            new WebHttpConnection("http://ipinfo.io/json", new Uri.Builder().appendQueryParameter("", "")) {
                @Override
                protected void onPostExecute(String result) {
                    online[0] = result != null;
                    if (online[0]) {
                        editor.putBoolean("secure_wifi_connected", true);
                        editor.apply();
                        // level stays null until the first updateState, so no launch happens
                        // before a state is reported.
                        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                            if (!prefs.getBoolean("manually_disconnected", false) && !manually_disconnected) {
                                // Both receivers are registered before the launch so the
                                // UsedTraffic and traffic_finished broadcasts are caught. Each
                                // flag is set even if registration throws.
                                if (!serviceStartedReceiverRegistered) {
                                    try {
                                        registerReceiver(serviceStartedReceiver, new IntentFilter("UsedTraffic"));
                                    } catch (Exception e) {
                                    }
                                    serviceStartedReceiverRegistered = true;
                                }
                                if (!trafficFinishedReceiverRegistered) {
                                    try {
                                        registerReceiver(trafficFinishedReceiver, new IntentFilter("traffic_finished"));
                                    } catch (Exception e) {
                                    }
                                    trafficFinishedReceiverRegistered = true;
                                }

                                launchVPN();
                            } else {
                                Log.e("not connecting", " x");
                            }
                        } else {
                            SecureWifiService.this.count = 0;
                        }
                    } else {
                        // Going offline clears both forms of manual disconnect, so auto-connect
                        // resumes once the network is back.
                        manually_disconnected = false;
                        editor.remove("manually_disconnected");
                        editor.apply();
                        Log.e("no ping", "manually_disconnected removed");
                        SecureWifiService.this.count = 0;
                        editor.putBoolean("secure_wifi_connected", false);
                        editor.apply();
                    }
                }
            }.execute();
        }).start();
    }

    /**
     * Returns early on a manual disconnect, on remaining at or below 0 MB (600 when unset), or
     * when no profile matches the stored uuid.
     */
    void launchVPN() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (pref.getBoolean("manually_disconnected", false) || manually_disconnected)
            return;

        float remaining = pref.getFloat("remaining", 600);
        Log.e("remaining", remaining + " MB");
        if (remaining <= 0)
            return;
        String uuid = pref.getString("uuid", "");
        VpnProfile profile = ProfileManager.get(mContext, uuid);
        if (profile == null) {
            Log.e("profile", "null");
            return;
        }

        Log.e("connecting", " x");
        SharedPreferences.Editor editor = pref.edit();
        // Saves the current traffic total before a new session starts counting.
        editor.putFloat("used_traffic", ICSOpenVPNApplication.used_traffic);
        editor.apply();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(mContext, LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUIDString());
        // NEW_TASK is needed because the activity is started from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
        mContext.startActivity(intent);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        this.level = level;
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            connected = 1;

        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            if (connected == 1) {
                // Keeps the larger figure, so the shared counter never decreases here.
                if (used_traffic > ICSOpenVPNApplication.used_traffic) {
                    ICSOpenVPNApplication.used_traffic = used_traffic;
                    Log.e("ICSOpenVPNApplication.used_traffic", "updated");
                }
                float remaining = prefs.getFloat("remaining", 600);
                Log.e("remaining sec", " " + remaining);
                if (!ICSOpenVPNApplication.isPremium()) {
                    // For non-premium users with no quota left, this return skips removing new_ip
                    // and leaves connected at 1.
                    if (remaining <= 0)
                        return;
                }

                if (!manually_disconnected && prefs.getBoolean("auto_redial", false)) {
                    // Equivalent to: premium, or traffic not yet finished.
                    if (!ICSOpenVPNApplication.isPremium() && !traffic_finished || ICSOpenVPNApplication.isPremium()) {
                        Log.e("SecureWiFi", "going to connect");
                        Log.e("con", "from secureWiFi$auto_redial");
                        launchVPN();
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                // new_ip is dropped after each handled disconnection.
                editor.remove("new_ip");
                editor.apply();
            }
            connected = 0;
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        String s = OpenVPNService.humanReadableByteCount(in + out, false, mContext.getResources());
        Log.e("free_used_traffic trf", s);
        // Takes the numeric token, converts Arabic-Indic digits and replaces the Arabic decimal
        // separator with a dot so Float.parseFloat accepts it.
        String[] free_used_traffic_array = arabicToDecimal(s.split(" ")[0]).replace("٫", ".").split(" ");
        // used traffic in MB
        float used = 0;
        switch (s.split(" ")[1]) {
            case "B":
                used = Float.parseFloat(free_used_traffic_array[0]) / 1024 / 1024;
                break;
            case "KB":
                used = Float.parseFloat(free_used_traffic_array[0]) / 1024;
                break;
            case "MB":
                used = Float.parseFloat(free_used_traffic_array[0]);
                break;
            case "GB":
                used = Float.parseFloat(free_used_traffic_array[0]) * 1024;
                break;
            // An unknown unit leaves the session at 0 MB.
            default:
                break;
        }
        // Session MB is added to the app-wide base, not accumulated across calls.
        used_traffic = ICSOpenVPNApplication.used_traffic + used;

    }

    @Override
    public void onStart(Intent start, int startId) {
    }

    /**
     * Handles the "disconnectReceiver" broadcast, which stops auto-connect until the probe next
     * fails.
     */
    private class DisconnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            manually_disconnected = true;
        }
    }

    /**
     * Answers one "UsedTraffic" broadcast with a "ServiceStarted" broadcast, limited to this
     * package, that carries the traffic and settings snapshot. It then unregisters itself.
     */
    class ServiceStartedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Intent intent_connected = new Intent("ServiceStarted");
            intent_connected.putExtra("used_traffic", ICSOpenVPNApplication.used_traffic);
            intent_connected.putExtra("dns_leak", prefs.getBoolean("dns_leak", false));
            intent_connected.putExtra("dns1", prefs.getString("dns1", ""));
            intent_connected.putExtra("dns2", prefs.getString("dns2", ""));
            intent_connected.putExtra("kill_switch", prefs.getBoolean("kill_switch", false));
            intent_connected.putExtra("time_zone", prefs.getBoolean("time_zone", false));
            intent_connected.putExtra("time_zone_all", prefs.getBoolean("time_zone_all", true));
            intent_connected.putExtra("selected_timezone_servers", prefs.getString("selected_timezone_servers", ""));
            intent_connected.putExtra("server", ICSOpenVPNApplication.getServer());
            intent_connected.putExtra("auto_redial", prefs.getBoolean("auto_redial", false));
            intent_connected.putExtra("uuid", prefs.getString("uuid", ""));
            // Stored as a string; a value that is not numeric throws NumberFormatException here.
            intent_connected.putExtra("quota_total", Float.parseFloat(prefs.getString("quota_total", "0")));
            intent_connected.putExtra("is_free_plan", prefs.getBoolean("is_free_plan", false));
            intent_connected.setPackage(getPackageName());
            sendBroadcast(intent_connected);

            unregisterReceiver(serviceStartedReceiver);
            serviceStartedReceiverRegistered = false;
        }
    }

    /**
     * On "traffic_finished" it marks the quota used up, sets remaining to 0 so launchVPN and
     * redial stop, and unregisters itself.
     */
    class TrafficFinishedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("secWF", "traffic_finished");
            traffic_finished = true;
            manually_disconnected = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("remaining", 0);
            editor.apply();
            unregisterReceiver(trafficFinishedReceiver);
            trafficFinishedReceiverRegistered = false;
        }
    }
}
