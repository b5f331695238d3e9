/*
 * Holds app-wide VPN client state in static fields and sets the process up at start.
 * attachBaseContext runs first and configures crash reports to be posted as JSON over HTTP.
 * onCreate then calls PRNGFixes.apply, creates notification channels, starts the status listener,
 * sets the default font, and last of all stores the context that the static path helpers need. The
 * server list is rebuilt from a JSON string cached in shared preferences, with pings measured on
 * background threads; selectFastestServer then picks the lowest-ping server the premium flag
 * allows and saves its id.
 */
package de.blinkt.openvpn.core;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.ixrono.vpn.BuildConfig;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.models.Config;
import de.blinkt.openvpn.models.News;
import de.blinkt.openvpn.models.Server;
import de.blinkt.openvpn.tools.Network;
import de.blinkt.openvpn.webservice.WebService;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ICSOpenVPNApplication extends Application {
    /**
     * Starts true, so selectFastestServer considers premium servers until something calls
     * setPremium(false).
     */
    private static boolean premium = true;
    private static Server server;
    private static String expiration_date;
    private static int sym_connections;
    private static int remaining_days;
    private static int awarded_points;
    private StatusListener mStatus;
    private static ArrayList<Server> serversList;
    public static float used_traffic;
    private static String local_confing_path;
    private static String myIP;
    private static ArrayList<News> news;
    /**
     * Number of showProgressDialog calls not yet matched by dismissProgressDialog; the shared
     * dialog closes only when this drops back to zero.
     */
    private static int dialog_request_count;
    private static ProgressDialog mProgressDialog;
    /**
     * Written by fetchActiveServerPath and read straight back by getServerPath, which has no other
     * way to receive the rotated path.
     */
    private static String fetched_path;
    public static String location_code;
    /**
     * Set at the end of onCreate; getServerPath, isPathValid and fetchActiveServerPath dereference
     * it, so they must not run before then.
     */
    private static Context mContext;

    public static int getAwarded_points() {
        return awarded_points;
    }

    public static void setAwarded_points(int awarded_points) {
        ICSOpenVPNApplication.awarded_points = awarded_points;
    }

    public static int getRemaining_days() {
        return remaining_days;
    }

    public static void setRemaining_days(int remaining_days) {
        ICSOpenVPNApplication.remaining_days = remaining_days;
    }

    public static int getSym_connections() {
        return sym_connections;
    }

    public static void setSym_connections(int sym_connections) {
        ICSOpenVPNApplication.sym_connections = sym_connections;
    }

    public static String getExpiration_date() {
        return expiration_date;
    }

    public static void setExpiration_date(String expiration_date) {
        ICSOpenVPNApplication.expiration_date = expiration_date;
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        ICSOpenVPNApplication.server = server;
    }

    public static boolean isPremium() {
        return premium;
    }

    public static void setPremium(boolean premium) {
        ICSOpenVPNApplication.premium = premium;
    }

    public static ArrayList<Server> getServersList() {
        return serversList;
    }

    public static void setServersList(ArrayList<Server> serversList) {
        ICSOpenVPNApplication.serversList = serversList;
    }

    public static String getLocal_confing_path() {
        return local_confing_path;
    }

    public static void setLocal_confing_path(String local_confing_path) {
        ICSOpenVPNApplication.local_confing_path = local_confing_path;
    }

    public static String getMyIP() {
        return myIP;
    }

    public static void setMyIP(String myIP) {
        ICSOpenVPNApplication.myIP = myIP;
    }

    public static ArrayList<News> getNews() {
        return news;
    }

    public static void setNews(ArrayList<News> news) {
        ICSOpenVPNApplication.news = news;
    }

    /**
     * Linear scan that returns the first server with a matching id, or null if none matches; the
     * for-each throws NullPointerException while serversList is still null.
     */
    public static Server getServer(int id) {
        for (Server s : serversList) {
            if (s.getId() == id) {
                return s;
            }
        }
        return null;
    }


    /**
     * Keeps the strictly lowest ping, so on a tie the earlier server wins. With pings 40, 25 and
     * 25, the second server is chosen. Non-premium users skip premium servers entirely. If none
     * qualifies, server stays null and "server-id" keeps its old value.
     */
    public static void selectFastestServer(Context context) {
        if (getServersList() != null) {
            ICSOpenVPNApplication.server = null;
            for (int i = 0; i < getServersList().size(); i++) {
                Server current = getServersList().get(i);
                if (isPremium()) {
                    if (ICSOpenVPNApplication.server == null) {
                        ICSOpenVPNApplication.server = current;
                    } else if (ICSOpenVPNApplication.server.getPing_time() > current.getPing_time()) {
                        ICSOpenVPNApplication.server = current;
                    }
                } else {
                    if (ICSOpenVPNApplication.server == null) {
                        if (!current.isPremium()) {
                            ICSOpenVPNApplication.server = current;
                        }
                    } else {
                        if (!current.isPremium()) {
                            if (ICSOpenVPNApplication.server.getPing_time() > current.getPing_time()) {
                                ICSOpenVPNApplication.server = current;
                            }
                        }
                    }
                }
            }
            if (ICSOpenVPNApplication.server != null) {
                SharedPreferences prefrence = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefrence.edit();
                editor.putInt("server-id", ICSOpenVPNApplication.server.getId());
                editor.apply();
            }
        }
    }

    /**
     * Any exception abandons the rest of the parse, and setServersList is reached only after every
     * entry succeeds, so a failed parse leaves the previous list in place. An empty stored string
     * makes the JSONArray constructor throw, which lands in the same catch.
     */
    public static void fetchServersFromSharedPreferences(Context context) {
        try {
            SharedPreferences prefrence = PreferenceManager.getDefaultSharedPreferences(context);
            String prefered_config = prefrence.getString("default_protocol", "");

            String fav_servers = prefrence.getString("fav_servers", "");
            String resp = prefrence.getString("serversJson", "");
            JSONArray servers = new JSONArray(resp);
            ArrayList<Server> savedServers = new ArrayList<>();
            for (int i = 0; i < servers.length(); i++) {
                Server savedServer = new Server();
                JSONObject jsonServer = servers.getJSONObject(i);
                savedServer.setShortName(jsonServer.getString("shortName"));
                if (jsonServer.has("ip")) {
                    savedServer.setIp(jsonServer.getString("ip"));
                } else {
                    savedServer.setIp("0.0.0.0");
                }
                savedServer.setId(jsonServer.getInt("id"));

                // Favourites are ids each followed by ";;". With "3;;17;;", id 17 matches through
                // ";;17;;". Id 1 does not match, because the delimiters stop it from matching
                // inside 17. An id written without a trailing ";;" is never found.
                if (fav_servers.startsWith(savedServer.getId() + ";;") || fav_servers.contains(";;" + savedServer.getId() + ";;")) {
                    savedServer.setFav(true);
                } else {
                    savedServer.setFav(false);
                }

                // Measure the ping time in the background
                Thread t = new Thread(() -> {
                    String ping = Network.ping(savedServer.getIp());
                    // Takes the number after "time=" up to the next space. Output "time=23.4 ms"
                    // gives 23, and a missing or unparsable value gives Integer.MAX_VALUE. The
                    // list is published without waiting, so a server whose thread is still running
                    // carries its initial ping time during selection.
                    String ping_time[] = ping.split("time=");
                    if (ping_time.length > 1) {
                        try {
                            savedServer.setPing_time((int) Float.parseFloat(ping_time[1].split(" ")[0]));
                        } catch (Exception e) {
                            savedServer.setPing_time(Integer.MAX_VALUE);
                        }
                    } else {
                        savedServer.setPing_time(Integer.MAX_VALUE);
                    }
                });
                t.start();

                // getString and getBoolean throw on a missing key, so each of these fields is
                // required in every cached server entry, while "ip" and "configs" are optional.
                savedServer.setCountry(jsonServer.getString("country"));
                savedServer.setTimeZone(jsonServer.getString("timeZone"));
                savedServer.setImage(jsonServer.getString("image"));
                savedServer.setSpeed_test_url(jsonServer.getString("speed_test_url"));
                savedServer.setPremium(jsonServer.getBoolean("premium"));
                ArrayList<Config> configs = new ArrayList<>();
                boolean preferedFound = false;
                if (jsonServer.has("configs")) {
                    JSONArray jsonConfigs = jsonServer.getJSONArray("configs");
                    preferedFound = false;
                    for (int c = 0; c < jsonConfigs.length(); c++) {
                        Config con = new Config();
                        JSONObject obj = jsonConfigs.getJSONObject(c);
                        // Config entries without "name" are dropped silently, and entries that
                        // have a name must also have "config".
                        if (obj.has("name")) {
                            con.setName(obj.getString("name"));
                            con.setConfig(obj.getString("config"));

                            // A per-server port choice, stored under "port-" plus the id, must
                            // equal the config name exactly. Otherwise the global protocol matches
                            // any name containing it. Every matching config is marked selected,
                            // not just the first.
                            String prefered_port = prefrence.getString("port-" + savedServer.getId(), "");
                            if (prefered_port.equals(con.getName())) {
                                con.setSelected(true);
                                preferedFound = true;
                            } else if (!prefered_config.isEmpty() && con.getName().contains(prefered_config)) {
                                con.setSelected(true);
                                preferedFound = true;
                            } else {
                                con.setSelected(false);
                            }
                            configs.add(con);
                        }
                    }
                    // With no preference match the first config, if any, becomes the default selection.
                    if (!preferedFound && !configs.isEmpty()) {
                        configs.get(0).setSelected(true);
                    }
                }
                savedServer.setConfigs(configs);
                savedServers.add(savedServer);
            }
            ICSOpenVPNApplication.setServersList(savedServers);
        } catch (Exception e) {
            // The message is logged in slices of 1000 characters. A 2500-character message runs i
            // from 0 to 2 and prints 0–1000, 1000–2000 and 2000–2500. An exact multiple such as
            // 2000 ends with one empty slice.
            String message = e.getMessage();
            // Log the message in chunks of 1000 characters
            for (int i = 0; i <= message.length() / 1000; i++) {
                Log.e("error fetchServers", message.substring(i * 1000, (i + 1) * 1000 > message.length() ? message.length() : (i + 1) * 1000) + " ");
            }
        }
    }


    /**
     * The count rises on every call, even when the dialog already exists or the activity is
     * finishing and nothing is shown. Each call must therefore be paired with a
     * dismissProgressDialog call.
     */
    public static void showProgressDialog(Activity activity) {
        dialog_request_count++;
        if (mProgressDialog == null) {
            if (!activity.isFinishing()) {
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(activity.getString(R.string.please_wait));
                mProgressDialog.setCancelable(false);
                // The back key finishes the whole activity, but returning false lets the key event
                // continue as normal.
                mProgressDialog.setOnKeyListener((DialogInterface di, int i, KeyEvent keyEvent) -> {
                    if (i == KeyEvent.KEYCODE_BACK) {
                        activity.finish();
                    }
                    return false;
                });
                mProgressDialog.show();
            }
        }
    }

    /**
     * Two show calls raise the count to 2; the first dismiss lowers it to 1 and keeps the dialog,
     * and the second reaches 0 and closes it. Calls at zero are ignored so the count never goes
     * negative.
     */
    public static void dismissProgressDialog(Activity activity) {
        if (dialog_request_count == 0) {
            return;
        }


        // isDestroyed exists only from API 17; older versions fall back to isFinishing. A destroyed
        // activity took the dialog's window with it, so the count is reset and the dialog let go.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                dialog_request_count = 0;
                mProgressDialog = null;
                return;
            }
        } else {
            // On these versions a finishing activity returns before the decrement, so that request
            // stays counted.
            if (activity.isFinishing()) {
                return;
            }
        }
        dialog_request_count--;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (dialog_request_count == 0) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * The count is always cleared. The dialog is kept when the activity is finishing, and the
     * reference then remains set, so later show calls will not create a new one.
     */
    public static void forceDismissProgressDialog(Activity activity) {
        dialog_request_count = 0;
        if (mProgressDialog != null && mProgressDialog.isShowing() && !activity.isFinishing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public static boolean isProgressDialogShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }


    /**
     * The stored path is accepted only if it still appears in the server_paths resource. Otherwise
     * the next entry in rotation is chosen and persisted.
     */
    public static String getServerPath() {
        SharedPreferences prefrence = PreferenceManager.getDefaultSharedPreferences(mContext);
        String path = prefrence.getString("server_path", null);
        Log.e("last server_path", " " + path);
        if (!isPathValid(path)) {
            fetchActiveServerPath();
            path = fetched_path;
        }
        return path;
    }

    /**
     * doInBackground is called directly, so the read runs on the calling thread and this method
     * blocks until it returns. The path counts as active only when the reply parses as JSON with
     * "response" true.
     */
    private static boolean isPathActive(String path) {
        var asyncTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Log.e("pre", "x");
                String resp = WebService.readUrl(path, mContext);
                Log.e("pathh " + path, " " + resp);

                try {
                    JSONObject object = new JSONObject(resp);
                    boolean response = object.getBoolean("response");
                    if (response)
                        return resp;
                } catch (Exception e) {
                }
                return null;
            }
        };
        String resp = asyncTask.doInBackground();
        if (resp == null) {
            return false;
        } else return true;
    }

    /**
     * The comparison ignores case, and null is always rejected before the resource is read.
     */
    private static boolean isPathValid(String path) {
        if (path == null) {
            return false;
        } else {
            String[] paths = mContext.getResources().getStringArray(R.array.server_paths);
            for (String servr_path : paths) {
                if (servr_path.equalsIgnoreCase(path))
                    return true;
            }
            return false;
        }
    }

    /**
     * Each call advances one step from the saved "last_index", which defaults to 0, so the first
     * call picks index 1. With three paths and a saved index of 2, it wraps to 0. The array must
     * be non-empty, since the modulo divides by its length.
     */
    public static void fetchActiveServerPath() {
        SharedPreferences prefrence = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefrence.edit();
        int i = -1;
        String[] paths = mContext.getResources().getStringArray(R.array.server_paths);
        Log.e("start", "fetch , " + paths.length);
        i = prefrence.getInt("last_index", 0);
        i = (i + 1) % paths.length;
        while (true) {
            String path = paths[i];
            try {
                Log.e("pathh", path);

                // The choice is saved and also copied into fetched_path, because getServerPath
                // returns that field immediately, while apply only writes to disk asynchronously.
                editor.putString("server_path", path);
                editor.putInt("last_index", i);
                editor.apply();
                fetched_path = path;
                break;
            } catch (Exception ex) {
                Log.e("xxxx", " " + ex.getMessage());
            }
        }
    }

    @Override
    public void onCreate() {
        // Under Robolectric, setup is skipped entirely, including super.onCreate, and mContext
        // stays null.
        if ("robolectric".equals(Build.FINGERPRINT))
            return;
        super.onCreate();
        PRNGFixes.apply();

        if (Build.VERSION.SDK_INT >= 26)
            createNotificationChannels();

        mStatus = new StatusListener();
        mStatus.init(getApplicationContext());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Lato-Regular.ttf.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // Assigned last, so any static helper that needs the context only works once every earlier
        // step in start-up has run.
        mContext = this;

    }

    /**
     * Only called on API 26 and above, where NotificationChannel exists. The background channel is
     * minimal importance without lights, and the status channel is low importance with blue
     * lights.
     */
    private void createNotificationChannels() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Create channel to show notifications.
        String channelId = "openvpn_bg";
        String channelName = getString(R.string.channel_name_background);
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setDescription(getString(R.string.channel_description_background));
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.DKGRAY);
        mNotificationManager.createNotificationChannel(notificationChannel);

        // Create channel to show notifications.
        String channelNewStatId = "openvpn_newstat";
        String channelNewStatusName = getString(R.string.channel_name_status);
        NotificationChannel notificationStatusChannel =
                new NotificationChannel(channelNewStatId, channelNewStatusName, NotificationManager.IMPORTANCE_LOW);
        notificationStatusChannel.setDescription(getString(R.string.channel_description_status));
        notificationStatusChannel.enableLights(true);
        notificationStatusChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(notificationStatusChannel);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA is set up here rather than in onCreate, so crashes during the rest of application
        // start-up are also reported.
        final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this)
                .setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.JSON);
        // The app string resource is Base64-encoded and appended as the query of the report
        // address, so each report carries it.
        String app = Base64.encodeToString(getString(R.string.app).getBytes(), Base64.DEFAULT);
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri("https://s1.reports.example:8585?" + app)
                .setDropReportsOnTimeout(true)
                .setHttpMethod(HttpSender.Method.POST)
                .setEnabled(true);
        ACRA.init(this, builder);
    }

    public static Context getContext() {
        return mContext;
    }
}
