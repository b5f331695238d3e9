/*
 * Drives the main VPN screen: connection state, traffic quota, real and virtual location, a
 * draggable button that opens the server list, and a connect button that runs a download, import
 * and launch pipeline. A tap while disconnected runs DownloadConfig and, on success, the inner
 * Import class parses the cached config.ovpn with ConfigParser, embeds the files it references and
 * saves it as a profile; startVPN and launchVPN then ask for VpnService consent, and
 * onActivityResult starts OpenVPN. VpnStatus callbacks (updateState, updateByteCount) then update
 * the UI and the connected flag. A startup thread waits on that flag before firing login,
 * server-list and account requests, and their completions meet in go(). Shared preferences and
 * static fields of ICSOpenVPNApplication carry account, server and traffic state between these
 * steps, and userDisconnected is checked at each asynchronous step so a cancel stops the pipeline.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.security.KeyChain;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;
import com.rey.material.app.Dialog;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.adapters.Adapter_Navigation_Drawer;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.IServiceStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.GraphFragment;
import de.blinkt.openvpn.fragments.Utils;
import de.blinkt.openvpn.models.Server;
import de.blinkt.openvpn.serverinterface.ServerInterface;
import de.blinkt.openvpn.tools.DownloadConfig;
import de.blinkt.openvpn.tools.MD5Encrypt;
import de.blinkt.openvpn.views.FileSelectLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main activity to connect to VPN
 */
public class Act_Connect extends AppCompatActivity implements VpnStatus.ByteCountListener, VpnStatus.StateListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the returning
     * activities apart by these values, so each must stay distinct.
     */
    private static final int REQUEST_LOCATION = 1616;
    private static final int SELECT_SERVER = 753;
    private static final int IMPORT_PROFILE = 231;

    private static final int START_VPN_PROFILE = 70;
    /**
     * The two display modes of the traffic panel: MODE_TRAFFIC shows cumulative download, upload
     * and total bytes; MODE_SPEED shows per-interval byte deltas and hides the total.
     */
    private static final int MODE_TRAFFIC = 458;
    private static final int MODE_SPEED = 154;
    private static JSONArray data;
    Act_Connect mAct;
    /**
     * Starts in traffic mode; the two panel icons set up in updateState switch it and redraw
     * through updateByteCount.
     */
    private int speed_traffic_mode = MODE_TRAFFIC;
    /**
     * Set when the user cancels or disconnects; every asynchronous step of the import and launch
     * pipeline checks it and calls stopVPN instead of going on.
     */
    private boolean userDisconnected = false;
    private ConnectingDialog connectingDialog;
    /**
     * Tri-state: -1 until the first updateState callback arrives, 1 after LEVEL_CONNECTED, 0 after
     * a drop or an idle level; the startup thread spins until it leaves -1.
     */
    private int connected = -1;
    /**
     * Suppresses auto-redial in updateState; set by the disconnect button, the dialog's cancel, a
     * revoked tunnel and the traffic-finished broadcast, and cleared on each drop to not
     * connected.
     */
    private boolean disconnectedByUser = false;
    private DrawerLayout drawer;
    /**
     * Profile last imported or looked up; reused by auto-redial and by the password step in
     * onActivityResult.
     */
    private VpnProfile vpnProfile = null;
    private Map<Utils.FileType, FileSelectLayout> fileSelectMap = new HashMap<>();
    private boolean mCmfixed = false;
    private ImageView btn_connect;
    private View.OnClickListener listener_disconnected, listener_connected;
    SharedPreferences prefs;
    SharedPreferences.Editor mEditor;
    /**
     * Account credentials taken from the launching intent's extras; they feed the login, server
     * and details requests and are copied into the profile when OpenVPN needs user/password input.
     */
    private String username, password;

    /**
     * Binder proxy to OpenVPNService; non-null only while the disconnect connection is bound.
     */
    private IOpenVPNServiceInternal mService;

    /**
     * Binding with this connection is how the activity stops the tunnel: as soon as the service
     * connects, the profile is marked disconnected and stopVPN(false) is sent over the binder.
     */
    private ServiceConnection disconnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder iservice) {

            // The service binds asynchronously, so the stop request has to be issued here rather
            // than right after bindService returns.
            mService = IOpenVPNServiceInternal.Stub.asInterface(iservice);
            ProfileManager.setConntectedVpnProfileDisconnected(mAct);
            try {
                Log.e("goingToStopVPN", "1");
                mService.stopVPN(false);
            } catch (RemoteException e) {
                Log.e("dis", " " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };
    private Server server;

    /**
     * Formats a 32-bit address as dotted quad, most significant byte first. The shift binds
     * tighter than the mask, so each part is (addr >> n) & 0xFF, and masking also discards sign
     * extension. Example: 167772161 (0x0A000001) gives 10.0.0.1.
     */
    public static String integerToStringIP(final int addr) {
        return ((0xFF & addr >> 24) + "." + (0xFF & addr >> 16) + "."
                + (0xFF & addr >> 8) + "." + (0xFF & addr));
    }

    /**
     * Maps Arabic-Indic digits (U+0660 to U+0669) and Extended Arabic-Indic digits (U+06F0 to
     * U+06F9) to ASCII digits by subtracting the range start and adding '0'; every other character
     * is copied unchanged. Example: U+0663 becomes 0x0663 - 0x0660 + 0x30 = '3'.
     */
    private static String arabicToDecimal(String s) {
        char[] chars = new char[s.length()];

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669) {
                ch -= 0x0660 - '0';
            } else if (ch >= 0x06f0 && ch <= 0x06F9) {
                ch -= 0x06f0 - '0';
            }
            chars[i] = ch;
        }
        return new String(chars);
    }

    /**
     * Builds the whole screen: forces an English locale, wires the connect button listeners,
     * starts the hover animation loop, launches the startup thread, sets up the draggable server
     * button and kicks off the update check. Server, login and account data arrive asynchronously
     * afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("oncreate", "start");
        // Installed before super.onCreate because a LayoutInflater accepts only one factory;
        // handing it the AppCompat delegate keeps AppCompat view inflation working alongside the
        // Iconics icon inflation.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        // The resource configuration is overridden with English whatever the device language, so
        // strings and number formats on this screen follow English resources.
        String languageToLoad = "en";

        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.act__connect);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mAct = this;


        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        String title = getString(R.string.app);
        SpannableString s = new SpannableString(title);
        // Enlarges the first eight characters of the app title by 1.5x; the title string must be
        // at least eight characters long or setSpan throws.
        s.setSpan(new RelativeSizeSpan(1.5f), 0, 8, 0);
        txt_title.setText(s);


        // One editor is created here and reused by every method and listener below; each write is
        // followed by apply or commit.
        prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        mEditor = prefs.edit();

        initNavigationDrawer();


        btn_connect = (ImageView) findViewById(R.id.img_connect);


        //connection button listener for situation=> user is disconnected
        listener_disconnected = view -> {
            userDisconnected = false;
            // A new dialog for every connect attempt; updateState forwards status strings into
            // whichever dialog is current.
            connectingDialog = new ConnectingDialog();
            connectingDialog.showDialog();
            // Registered per connect attempt. ServiceStartedReceiver answers "UsedTraffic" with
            // the settings bundle and unregisters itself, and TrafficFinishedReceiver likewise
            // unregisters after one "traffic_finished" broadcast.
            registerReceiver(serviceStartedReceiver, new IntentFilter("UsedTraffic"));
            registerReceiver(trafficFinishedReceiver, new IntentFilter("traffic_finished"));
            trafficFinishedReceiverRegistered = true;
            // Saves the app-wide used-traffic figure before connecting so it is in preferences
            // when a new session starts counting.
            mEditor.putFloat("used_traffic", ICSOpenVPNApplication.used_traffic);

            mEditor.apply();
            // Starts the pipeline: download config, import it as a profile, then launch the VPN.
            startImportConfigFilePicker();

            // Swapped right away so a second tap during the attempt acts as a disconnect, which
            // sets userDisconnected and makes the pending steps stop.
            btn_connect.setOnClickListener(listener_connected);
        };
        //connection button listener for situation=> user is connected
        listener_connected = v1 -> {
            // userDisconnected makes any in-flight import step stop, and disconnectedByUser stops
            // updateState from auto-redialling on the coming drop.
            userDisconnected = true;
            mEditor.putBoolean("disconnected", true);
            mEditor.putBoolean("manually_disconnected", true);

            // Broadcast so other components know the drop was manual; the "paused" flag is cleared
            // in the same batch of preference writes.
            sendBroadcast(new Intent("disconnectReceiver"));
            mEditor.putBoolean("paused", false);

            mEditor.apply();
            disconnectedByUser = true;

            Intent disconnectVPN = new Intent(mAct, de.blinkt.openvpn.core.OpenVPNService.class);
            disconnectVPN.setAction("de.blinkt.openvpn.START_SERVICE");
            // Binding triggers the stop inside the disconnect connection's onServiceConnected.
            bindService(disconnectVPN, disconnect, Context.BIND_AUTO_CREATE);
            // If the service is already bound from an earlier stop, the request is also sent
            // directly instead of waiting for a new connection callback.
            if (mService != null) {
                ProfileManager.setConntectedVpnProfileDisconnected(mAct);

                try {
                    Log.e("goingToStopVPN", "2");
                    mService.stopVPN(false);
                } catch (RemoteException e2) {
                    Log.e("dis", " " + e2.getMessage());
                }

            }

        };

        //set hover visibility once the connection button is laid out
        btn_connect.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //noinspection deprecation
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    btn_connect.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    btn_connect.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // A connected tunnel hides the hover overlay elsewhere, so the first-layout check
                // leaves it alone in that case.
                if (level == ConnectionStatus.LEVEL_CONNECTED)
                    return;
                if (hover_started != 1) {

                    ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
                    if (btn_connect.getVisibility() == View.VISIBLE)
                        img_hover.setVisibility(View.VISIBLE);
                    else
                        img_hover.setVisibility(View.GONE);

                }

            }
        });


        //connection button animation
        if (hover_started != 1) {
            ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
            if (btn_connect.getVisibility() == View.VISIBLE)
                img_hover.setVisibility(View.VISIBLE);
            else
                img_hover.setVisibility(View.GONE);
            // A 1 ms animation used only for its end callback, which starts the self-repeating
            // hover loop with the level known at that moment.
            YoYo.with(Techniques.TakingOff).duration(1).withListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hover(level);

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).playOn(findViewById(R.id.img_hover));

        }

        // Extras from the launching screen; a missing bundle leaves both credentials as empty
        // strings.
        Bundle bundle = getIntent().getExtras();
        username = (bundle != null) ? bundle.getString("username", "") : "";
        password = (bundle != null) ? bundle.getString("password", "") : "";
        // Records whether the server list was already loaded, so getServers skips the network
        // fetch.
        got_servers = ICSOpenVPNApplication.getServersList() != null;

        //initialize the app including server and user info
        runnable = () -> {

            // Busy-waits on this background thread until updateState sets connected to 0 or 1; the
            // listener is registered in onResume, so this loop ends only after a VPN state has
            // been reported.
            while (connected == -1)
                SystemClock.sleep(10);
            runOnUiThread(() -> {
                try {

                    // go() shows the final state only once count reaches max. Two completions are
                    // expected from the start and max gains one for each getServers task launched
                    // here; getServers and AttemptLogin each add one to count.
                    max = 2;
                    count = 0;
                    // When the list is missing and the tunnel is connected, cached JSON in
                    // preferences is tried first and the network is used only if that fails; when
                    // not connected the list is always fetched.
                    if (ICSOpenVPNApplication.getServersList() == null) {
                        if (level == ConnectionStatus.LEVEL_CONNECTED) {

                            String serversJson = prefs.getString("serversJson", "");
                            if (!serversJson.isEmpty()) {//servers is saved in shared pref
                                ICSOpenVPNApplication.fetchServersFromSharedPreferences(mAct);
                            } else {
                                Log.e("serversJson", " " + serversJson);
                            }
                            if (ICSOpenVPNApplication.getServersList() == null && !getServersStarted) {//servers is not in shared pref
                                max++;
                                getServersStarted = true;
                                new getServers(username, password).execute();
                            }
                        } else {
                            if (!getServersStarted) {
                                max++;
                                getServersStarted = true;
                                new getServers(username, password).execute();
                            }
                        }
                    }

                    // Login refreshes account, quota and status data; its completion updates the
                    // quota donut and calls go().
                    new AttemptLogin(username, password).execute();

                    // Shared query for the user/details requests: the username and an MD5 digest
                    // of the password under "key".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("username", username)
                            .appendQueryParameter("key", MD5Encrypt.convertStringToMD5(password));
                    new DetailsConnection(mAct, "user/details", builder).execute();

                    // A second user/details request whose only use here is storing the "serials"
                    // array from a successful response; a response that does not parse as JSON
                    // shows a connection-failed toast.
                    new AsyncTask<String, String, String>() {
                        String result;

                        @Override
                        protected String doInBackground(String... params) {
                            result = ServerInterface.get("user/details", builder);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                if (jsonObject.has("response")) {
                                    if (jsonObject.getBoolean("response")) {
                                        mEditor.putString("serials", jsonObject.getJSONArray("serials").toString());
                                        mEditor.apply();

                                    }
                                }
                            } catch (Exception e) {
                                Act_Connect.this.runOnUiThread(() -> Toast.makeText(mAct, getString(R.string.connection_failed), Toast.LENGTH_LONG).show());
                                Log.e("string", " " + result);
                                Log.e("get details error", " " + e.getMessage());
                            }
                        }
                    }.execute();
                    // Selects the button behaviour from the state reported by updateState before
                    // this runnable was released.
                    if (connected == 1)
                        btn_connect.setOnClickListener(listener_connected);
                    else btn_connect.setOnClickListener(listener_disconnected);

                    showFreeOrPremiumCard();

                    initDonutProgress();

                    // The network name needs the fine-location permission and an enabled location
                    // provider; otherwise permission is requested with code 96 or the location
                    // settings screen opens with REQUEST_LOCATION, and both results call
                    // getNetworkName later.
                    if (checkPermissions()) {
                        if (isLocationEnabled(mAct))
                            getNetworkName();
                        else
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION);

                    } else requestPermissions(96);

                    // News is fetched only when the launching screen asks for it with the
                    // "getData" extra; any exception in this block is logged by the catch below.
                    if (bundle.getBoolean("getData", false)) {

                        new NewsTask(mAct).execute();
                    }
                    // The country lookup runs only while the tunnel is down, when the visible
                    // address is the device's own.
                    if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                        new CountryCodeTask(mAct).execute();

                    }

                } catch (Exception e) {

                    Log.e("thread error", " " + e.getMessage());
                }
            });
        };

        // A plain thread, because the runnable blocks until the first VPN state arrives and must
        // not block the UI thread.
        new Thread(runnable).start();

        //status bar color
        setStatusBarColor();


        //bubble button
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Restores the button's last dragged position, saved as top and left margins in pixels.
        if (prefs.contains("fabX") && prefs.contains("fabY")) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int fabX = (int) prefs.getFloat("fabX", 0);
            int fabY = (int) prefs.getFloat("fabY", 0);
            layoutParams.setMargins(fabX, fabY, 0, 0);
            fab.setLayoutParams(layoutParams);
        }
        fab.setImageResource(R.drawable.point);
        // A plain tap opens the server list; the touch listener below returns false until a long
        // press, so the tap still reaches this click listener.
        fab.setOnClickListener(v -> startActivity(new Intent(mAct, Act_Servers.class).putExtra("connected", connected)));
        // Dragging works only after a long press sets long_click; before that every event is
        // passed on and only the finger offset is recorded.
        fab.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                if (!long_click) {
                    _xDelta = v.getX() - event.getRawX();
                    _yDelta = v.getY() - event.getRawY();
                    return false;
                }

                // Offsets between the view and the raw touch point keep the button under the
                // finger: the new x is rawX + _xDelta.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        _xDelta = v.getX() - event.getRawX();
                        _yDelta = v.getY() - event.getRawY();
                        Log.e("ac", "down. x = " + _xDelta + " , y = " + _yDelta);
                        move = false;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // Opens the server list only if the finger came up where it went down and
                        // no move event arrived, so the end of a drag does not also select.
                        if (_xDelta == (v.getX() - event.getRawX()) && _yDelta == (v.getY() - event.getRawY()) && !move)
                            startActivity(new Intent(mAct, Act_Servers.class).putExtra("connected", connected));

                        Log.e("ac", "up. x = " + (v.getX() - event.getRawX()) + " , y = " + (v.getY() - event.getRawY()));

                        move = false;
                        long_click = false;

                        break;


                    case MotionEvent.ACTION_MOVE:

                        move = true;

                        // Duration 0 moves the button at once without animating.
                        v.animate()
                                .x(event.getRawX() + _xDelta)
                                .y(event.getRawY() + _yDelta)
                                .setDuration(0)
                                .start();


                        // Every move event persists the position, so the last point of a drag
                        // becomes the saved margins.
                        mEditor.putFloat("fabX", v.getX());
                        mEditor.putFloat("fabY", v.getY());
                        mEditor.apply();
                        break;

                    default:
                        return false;
                }
                return true;
            }


        });
        // Returning true consumes the long press so it does not also produce a click.
        fab.setOnLongClickListener(v -> {
            long_click = true;
            return true;
        });

        //handler for the connection timer
        timerHandler = new Handler();

        // Adds the traffic and speed graph fragment into the frg_graph container.
        initGraph();
        //show real location

        initRealLocation();


        // Shows the plan card from stored preferences now; go() and the startup runnable call it
        // again once account data is refreshed.
        showFreeOrPremiumCard();

        AppCompatButton btn_upgrade = (AppCompatButton) findViewById(R.id.btn_upgrade);
        // Opens the upgrade page in the default browser.
        btn_upgrade.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.vendor.example"));
            mAct.startActivity(intent);
        });

        final ImageView img_map = (ImageView) findViewById(R.id.img_map);
        // After the first layout the connect area is given the map image's height so both line up;
        // the listener removes itself so this runs once.
        img_map.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    img_map.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    img_map.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                RelativeLayout layout_connect = (RelativeLayout) findViewById(R.id.layout_connect);
                layout_connect.getLayoutParams().height = img_map.getHeight();
            }
        });
        // The update check runs when auto-update is on (the default) and no update has been
        // downloaded by this instance.
        if (prefs.getBoolean("auto_update", true))
            if (!update_downloaded)
                new GetUpdate().execute();
        Log.e("oncreate", "end");

    }

    //set connection button animate based on connection level and user plan
    private void hover(ConnectionStatus level) {
        // Keeps the hover overlay pulsing: each 3-second animation ends by calling hover again
        // with the same captured level, until the activity is destroyed. Visibility is recomputed
        // on every pass.
        final ConnectionStatus local_level = level;
        hover_started = 1;
        ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
        // Throws NumberFormatException if the stored quota is not a number; the default "0" parses
        // to 0.
        float quota_total = Float.parseFloat(prefs.getString("quota_total", "0"));


        // The overlay hides when the captured or current level is connected, when a non-zero quota
        // is used up exactly, or when the connect button is gone.
        if (level == ConnectionStatus.LEVEL_CONNECTED
                || mAct.level == ConnectionStatus.LEVEL_CONNECTED
                || ((ICSOpenVPNApplication.used_traffic == quota_total && quota_total != 0))
                || btn_connect.getVisibility() == View.GONE)
            img_hover.setVisibility(View.GONE);
        else
            img_hover.setVisibility(View.VISIBLE);

        YoYo.with(Techniques.TakingOff).pivot(Float.MAX_VALUE, Float.MAX_VALUE).duration(3000).withListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Ends the recursion once the activity is destroyed, so no further
                        // animations target its views.
                        if (!isDestroyed())
                            hover(local_level);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(findViewById(R.id.img_hover));

    }

    //show user or server flag based on connection state
    final void showFlag(String country_code) {
        // Loads flags_med/<lowercased code>.png from assets into both the premium and the free
        // flag views; an empty code returns early and a missing asset is only logged.
        try {
            if (country_code.isEmpty())
                return;

            InputStream inputStream = mAct.getAssets().open("flags_med/" + country_code.toLowerCase() + ".png");
            Drawable d = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            ImageView img_flag = (ImageView) findViewById(R.id.img_flag_premium);
            img_flag.setImageDrawable(d);
            img_flag = (ImageView) findViewById(R.id.img_flag_free);
            img_flag.setImageDrawable(d);

        } catch (Exception e) {
            Log.e("error flag", " " + e.getMessage());
        }
    }

    //show free or premium card based on user plan
    private void showFreeOrPremiumCard() {

        // A missing is_free_plan preference counts as free, so the free card shows until account
        // data says otherwise.
        CardView free_card = (CardView) findViewById(R.id.free_card);
        CardView premium_card = (CardView) findViewById(R.id.premium_card);
        free_card.setVisibility(View.GONE);
        if (!prefs.getBoolean("is_free_plan", true)) {//premium
            premium_card.setVisibility(View.VISIBLE);
        } else {//free
            free_card.setVisibility(View.VISIBLE);
            premium_card.setVisibility(View.GONE);
        }
    }

    //initialize progress
    @SuppressWarnings("deprecation")
    private void initDonutProgress() {
        // progressInit is set only inside the layout callback, so each call before the first
        // layout adds another one-shot listener.
        if (!progressInit) {
            final DonutProgress progress = (DonutProgress) findViewById(R.id.progress);
            progress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //noinspection deprecation
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        progress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        progress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    progress.requestLayout();
                    // The donut becomes a square 25 pixels narrower than its laid-out width, e.g.
                    // 300 px wide gives 275 x 275.
                    int size = progress.getWidth() - 25;
                    progress.getLayoutParams().height = size;
                    progress.getLayoutParams().width = size;
                    progressInit = true;
                }
            });
            progress.setMax(100);
        }
    }

    //show traffic and speed graphs
    private void initGraph() {
        // Adds a new fragment on every call; it is called from onCreate, which includes
        // recreations.
        GraphFragment graph = new GraphFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.frg_graph, graph).commit();
    }

    private void setStatusBarColor() {
        // Colouring the status bar needs the translucent flag cleared and the draw-background flag
        // set; this is only available from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Check if location is enabled
     */
    public static boolean isLocationEnabled(Context context) {
        // Location counts as enabled when at least one provider is enabled; any exception from the
        // location service gives false.
        try {
            LocationManager lm = (LocationManager) context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            return lm.getProviders(true).size() != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //show network name(mobile or wifi)
    private void getNetworkName() {
        // Shows the Wi-Fi SSID or "Mobile Data" on the network label. With neither connected, the
        // label and icon keep what they had.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo connectionInfo = wifi.getConnectionInfo();
        String ssid = connectionInfo.getSSID();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = connManager.getAllNetworkInfo();
        TextView txt = (TextView) findViewById(R.id.txt_wifi_name);
        boolean mobile_net = false;
        // The first connected Wi-Fi or mobile network found ends the scan, so the order returned
        // by getAllNetworkInfo decides when both are connected.
        for (NetworkInfo info : networks) {
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                // Android returns UTF-8 SSIDs wrapped in double quotes, which are stripped before
                // display.
                ssid = ssid.replaceAll("\"", "");
                txt.setText(ssid);
                Log.e("ssid", " " + ssid);
                ImageView img_wifi = (ImageView) findViewById(R.id.img_net_type);
                img_wifi.setImageResource(R.drawable.ic_wifi);
                mobile_net = false;
                break;
            } else if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                mobile_net = true;
                break;
            }
        }
        if (mobile_net) {
            txt.setText("Mobile Data");
            ImageView img_wifi = (ImageView) findViewById(R.id.img_net_type);
            img_wifi.setImageResource(R.drawable.ic_mobile_data);
        }
    }

    /**
     * Number of task completions go() waits for; count is the counter of completions.
     */
    private int max = 2;
    /**
     * Shared between the startup runnable, getServers and the retry button so the list is fetched
     * only once until a retry clears it.
     */
    private boolean got_servers = false;
    /**
     * 1 while the hover animation loop has been started; several places set it to -1 when they
     * hide the overlay, and others only touch the overlay's visibility when it is not 1.
     */
    private int hover_started = -1;
    private Handler timerHandler;
    /**
     * Drag state of the server button: long_click enables dragging and move records that a drag
     * happened, so the finger lift does not open the list.
     */
    private boolean move = false, long_click = false;
    private float _xDelta, _yDelta;
    /**
     * Last level passed to updateState; null until the first callback. Many methods branch on it,
     * and updateState reads the old value to detect an ended attempt before overwriting it.
     */
    private ConnectionStatus level = null;



    /**
     * Base for the connection timer; defaults to activity creation and is replaced by the
     * "connection_time" broadcast.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Receives the session start time as a millisecond string in "connection_time"; without it,
     * the timer restarts from now.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String time = intent.getStringExtra("connection_time");
            if (time == null) {
                startTime = System.currentTimeMillis();
            } else
                startTime = Long.parseLong(intent.getStringExtra("connection_time"));
        }
    };

    //set connection time
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Splits elapsed milliseconds into h:m:s. Example: 3,725,000 ms gives 3725 s, then 62
            // min and 5 s, then 1 h and 2 min, shown as 01:02:05.
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            int hours = minutes / 60;
            minutes = minutes % 60;
            TextView txt = (TextView) findViewById(R.id.txt_connection_time_premium);
            txt.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds));

            txt = (TextView) findViewById(R.id.txt_connection_time_free);
            txt.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds));
            // Once the tunnel is down, the free-plan label (the one txt now refers to) is zeroed
            // and the timer stops rescheduling.
            if (!VpnStatus.isVPNConnected()) {
                txt.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", 0, 0, 0));
                return;
            }
            // Ticks every 500 ms while connected so the seconds display never lags by a full
            // second.
            if (connected == 1) {
                if (timerHandler == null)
                    timerHandler = new Handler();
                timerHandler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Completion counter compared with max in go(); reset to 0 by the startup runnable.
     */
    int count = 0;
    Runnable runnable;
    private Thread thread;


    //once servers and login are loaded, refresh the connection button and plan info
    final void go() {
        // Returns until every expected login and server task has completed; the last one to finish
        // performs the refresh below.
        if (count < max)
            return;


        if (connected == 1)
            btn_connect.setOnClickListener(listener_connected);
        else btn_connect.setOnClickListener(listener_disconnected);
        showFreeOrPremiumCard();

        // A missing "remaining" returns Float.MIN_VALUE, the smallest positive float, which marks
        // "not stored" and never satisfies remaining <= 0.
        final float quota_total = Float.parseFloat(prefs.getString("quota_total", "0"));
        float remaining = prefs.getFloat("remaining", Float.MIN_VALUE);
        if (prefs.contains("is_free_plan") && prefs.getBoolean("is_free_plan", true)) {//free

            // A free plan is finished when used traffic reaches the quota or a stored remaining
            // amount is zero or below. With the default quota of 0, any free account matches,
            // since 0 >= 0.
            if (ICSOpenVPNApplication.used_traffic >= quota_total || (remaining <= 0 && remaining != Float.MIN_VALUE)) {//free finished
                btn_connect.setVisibility(View.GONE);
                ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
                img_hover.setVisibility(View.GONE);
                hover_started = -1;
                Log.e(".txt_free_finished", "go. remaining: " + prefs.getFloat("remaining", -1));
                TextView txt_free_finished = (TextView) findViewById(R.id.txt_free_finished);
                txt_free_finished.setVisibility(View.VISIBLE);

            }
        }

        // Days and points come from the application's static account fields, which login is
        // expected to fill.
        TextView txt = (TextView) findViewById(R.id.txt_remaining_days);
        txt.setText(ICSOpenVPNApplication.getRemaining_days() + "\nDays Left");

        txt = (TextView) findViewById(R.id.txt_points);
        txt.setText(ICSOpenVPNApplication.getAwarded_points() + "\nPoints");

        // Passes the current level; initRemote falls back to mAct.level when given null and
        // returns if that is null too.
        initRemote(level);
    }


    //set user location based on Real ip
    final void initRealLocation() {
        // Shows the real country code and address stored in preferences; empty strings when none
        // are stored yet.
        TextView txt_real_country = (TextView) findViewById(R.id.location_name);
        txt_real_country.setText(prefs.getString("real_country_code", ""));
        TextView txt_real_ip = (TextView) findViewById(R.id.location_ip);
        txt_real_ip.setText(prefs.getString("real_country_ip", ""));

    }


    //set virtual location
    private void initRemote(ConnectionStatus connectionStatus) {
        // A null argument falls back to the activity's level; with both null there is no state to
        // render.
        if (connectionStatus == null) {
            connectionStatus = mAct.level;
            if (connectionStatus == null)
                return;
        }

        // Any level other than not-connected shows the virtual location: the stored country name,
        // and an address that depends on whether the tunnel is fully up.
        if (connectionStatus != ConnectionStatus.LEVEL_NOTCONNECTED) {
            String location_name = prefs.getString("virtual_country_name", "");
            TextView txt_virtual_country = (TextView) findViewById(R.id.location_name_remote);
            txt_virtual_country.setText(location_name);
            if (connectionStatus == ConnectionStatus.LEVEL_CONNECTED) {
                String new_ip = prefs.getString("new_ip", "");
                Log.e("new ip", " " + new_ip);
                // An empty cached address triggers a lookup 200 ms later; the result is cached in
                // "new_ip" until updateState removes it after a drop.
                if (new_ip.isEmpty()) {
                    //call server to get new IP
                    new Handler().postDelayed(() -> new AsyncTask<Void, Void, Void>() {
                        String result;

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs off the UI thread; parsing and display happen in onPostExecute,
                            // and a response that is not JSON falls into the catch.
                            result = ServerInterface.get("user/new_ip", new Uri.Builder());

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void nothing) {

                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                if (jsonObject.has("response")) {
                                    if (jsonObject.getBoolean("response")) {
                                        // The service returns the address as an integer;
                                        // integerToStringIP turns it into dotted form before
                                        // caching and display.
                                        String ip = integerToStringIP(jsonObject.getInt("ip"));
                                        mEditor.putString("new_ip", ip);
                                        mEditor.apply();
                                        TextView txt_virtual_ip = (TextView) findViewById(R.id.location_ip_remote);
                                        txt_virtual_ip.setText(ip);

                                    } else {
                                        Toast.makeText(mAct, "Could not detect your new IP address", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Act_Connect.this.runOnUiThread(() -> Toast.makeText(mAct, getString(R.string.connection_failed), Toast.LENGTH_LONG).show());
                                Log.e("get details error", " " + e.getMessage());
                            }
                        }
                    }.execute(), 200);


                } else {
                    TextView txt_virtual_ip = (TextView) findViewById(R.id.location_ip_remote);
                    txt_virtual_ip.setText(new_ip);
                }
            } else {
                // While connecting, the address of the chosen server stored in
                // "virtual_country_ip" is shown instead of the tunnel's new address.
                String virtual_ip = prefs.getString("virtual_country_ip", "");
                TextView txt_virtual_ip = (TextView) findViewById(R.id.location_ip_remote);
                txt_virtual_ip.setText(virtual_ip);
            }

        } else {
            //level not connected
            if (ICSOpenVPNApplication.getServer() != null) {
                // When disconnected, the remote fields preview the currently selected server.
                TextView txt_ip_remote = (TextView) findViewById(R.id.location_ip_remote);
                TextView txt_country_remote = (TextView) findViewById(R.id.location_name_remote);

                txt_ip_remote.setText(ICSOpenVPNApplication.getServer().getIp());
                txt_country_remote.setText(ICSOpenVPNApplication.getServer().getShortName());
            } else {
                // With no selected server, the cached server list is reloaded from preferences and
                // the stored "server-id" is looked up.
                String serversJson = prefs.getString("serversJson", "");
                if (!serversJson.isEmpty()) {
                    //servers is saved in shared pref
                    ICSOpenVPNApplication.fetchServersFromSharedPreferences(mAct);
                }
                // -1 makes getServer fall back to the stored id; if the list is still missing it
                // starts a getServers fetch.
                getServer(prefs.getInt("server-id", -1));
                if (ICSOpenVPNApplication.getServer() != null) {
                    TextView txt_ip_remote = (TextView) findViewById(R.id.location_ip_remote);
                    TextView txt_country_remote = (TextView) findViewById(R.id.location_name_remote);

                    txt_ip_remote.setText(ICSOpenVPNApplication.getServer().getIp());
                    txt_country_remote.setText(ICSOpenVPNApplication.getServer().getShortName());
                }
            }
        }
    }

    /**
     * Removes the VpnStatus listeners added in onResume and releases the receiver and the service
     * binding; failures are logged because either may already have been released.
     */
    @Override
    protected void onDestroy() {
        Log.e("des", "troy");
        super.onDestroy();
        VpnStatus.removeByteCountListener(mAct);
        VpnStatus.removeStateListener(mAct);
        try {
            // ServiceStartedReceiver unregisters itself after its broadcast, so this can throw and
            // is caught.
            unregisterReceiver(serviceStartedReceiver);
        } catch (Exception e) {
            Log.e("unregister Error", " " + e.getMessage());
        }
        try {
            unbindService(disconnect);
        } catch (Exception e) {
            Log.e("unbind Error", " " + e.getMessage());
        }
    }

    /**
     * Receives cumulative bytes in and out plus deltas since the last report. Only while
     * connected, it stores them for mode switches and, on the UI thread, refreshes the traffic
     * panel and the quota donut.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

        // Counts that arrive before the state is connected are ignored, so the panel and quota
        // only reflect an established tunnel.
        if (level != ConnectionStatus.LEVEL_CONNECTED)
            return;
        // Stored so the mode buttons can redraw immediately with the last values.
        mAct.in = in;
        mAct.out = out;
        mAct.diffIn = diffIn;
        mAct.diffOut = diffOut;
        runOnUiThread(() -> {
            TextView download = (TextView) findViewById(R.id.txt_download);
            TextView upload = (TextView) findViewById(R.id.txt_upload);
            TextView total = (TextView) findViewById(R.id.txt_total);
            TextView separator = (TextView) findViewById(R.id.txt_separator);

            // Traffic mode shows cumulative byte counts and the total; speed mode formats the
            // deltas with the boolean set to true and hides the total.
            if (speed_traffic_mode == MODE_TRAFFIC) {
                download.setText(String.format(Locale.ENGLISH, "%s", OpenVPNService.humanReadableByteCount(in, false, getResources()) + "\n" + getString(R.string.download)));
                upload.setText(String.format(Locale.ENGLISH, "%s", OpenVPNService.humanReadableByteCount(out, false, getResources()) + "\n" + getString(R.string.upload)));
                total.setText(String.format(Locale.ENGLISH, "%s", OpenVPNService.humanReadableByteCount((in + out), false, getResources()) + "\n" + getString(R.string.total)));
                total.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
            } else {
                download.setText(String.format(Locale.ENGLISH, "%s", OpenVPNService.humanReadableByteCount(diffIn, true, getResources()) + "\n" + getString(R.string.download)));
                upload.setText(String.format(Locale.ENGLISH, "%s", OpenVPNService.humanReadableByteCount(diffOut, true, getResources()) + "\n" + getString(R.string.upload)));
                total.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }

            // Session usage is derived from the formatted byte count: the number is parsed and
            // converted to megabytes by its unit.
            String free_used_traffic = OpenVPNService.humanReadableByteCount(in + out, false, getResources());
            Log.e("free_used_traffic trf", free_used_traffic);
            // Normalises locale digits and decimal separators (U+066B and comma both become a dot)
            // so Float.parseFloat accepts the number.
            String str = arabicToDecimal(free_used_traffic.split(" ")[0]).replace("\u066B", ".").replace(",", ".");
            String unit = free_used_traffic.split(" ")[1];
            float used_traffic = 0;
            // The string is expected to be a number, a space and a unit of B, KB, MB or GB; any
            // other unit leaves 0. Example: "512 KB" gives 512 / 1024 = 0.5 MB.
            switch (unit) {
                case "B":
                    used_traffic = (Float.parseFloat(str) / 1024) / 1024;
                    break;
                case "MB":
                    used_traffic = Float.parseFloat(str);
                    break;
                case "KB":
                    used_traffic = Float.parseFloat(str) / 1024;
                    break;
                case "GB":
                    used_traffic = Float.parseFloat(str) * 1024;
                    break;
            }
            // Session megabytes are added to the usage stored before the session, so the donut
            // shows total usage.
            this.used_traffic = used_traffic + ICSOpenVPNApplication.used_traffic;
            Log.e("ICSOpenVPNApplication.used_traffic", " " + ICSOpenVPNApplication.used_traffic);
            Log.e("free_used_traffic", " " + used_traffic);
            TextView txt_used = (TextView) findViewById(R.id.txt_used_traffic);
            //check if free user traffic finished

            try {
                float quota_total = Float.parseFloat(prefs.getString("quota_total", "0"));
                // Without a stored "remaining", remaining equals the quota, so only a stored zero
                // or negative value ends a free plan here.
                float remaining = prefs.getFloat("remaining", quota_total);
                DonutProgress progress = (DonutProgress) findViewById(R.id.progress);
                // A free plan with a positive quota and nothing remaining shows a full donut,
                // hides the connect button and overlay, and shows the finished notice.
                if (remaining <= 0 && prefs.getBoolean("is_free_plan", true) && quota_total > 0) {
                    progress.setProgress(100);
                    txt_used.setText(quota_total + "MB / " + quota_total + "MB");
                    btn_connect.setVisibility(View.GONE);
                    ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
                    img_hover.setVisibility(View.GONE);
                    hover_started = -1;
                    Log.e(".txt_free_finished", "byteCount");
                    TextView txt_free_finished = (TextView) findViewById(R.id.txt_free_finished);
                    txt_free_finished.setVisibility(View.VISIBLE);
                } else {
                    // Rounded to two decimals by formatting and parsing with Locale.ENGLISH, which
                    // keeps the dot separator that parseFloat needs.
                    float used = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", this.used_traffic));

                    txt_used.setText(used + "MB / " + quota_total + "MB");
                    // Percentage of quota. Example: 250 MB used of 500 MB gives 50.00; a zero
                    // quota gives a non-finite result.
                    float r = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", (used * 100) / quota_total));
                    progress.setProgress(r);
                    // Reaching 100% on a known free plan hides the connect controls in the same
                    // way as an exhausted remaining amount.
                    if (r >= 100 && prefs.contains("is_free_plan") && prefs.getBoolean("is_free_plan", true)) {
                        progress.setProgress(100);
                        txt_used.setText(quota_total + "MB / " + quota_total + "MB");
                        btn_connect.setVisibility(View.GONE);
                        ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
                        img_hover.setVisibility(View.GONE);
                        hover_started = -1;
                        Log.e(".txt_free_finished", "byteCount");
                        TextView txt_free_finished = (TextView) findViewById(R.id.txt_free_finished);
                        txt_free_finished.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ignored) {
            }
        });


    }

    /**
     * Total usage in megabytes (session plus stored usage), computed by updateByteCount and copied
     * to the app-wide field on disconnect when larger.
     */
    private float used_traffic = 0;

    /**
     * Central state handler. LEVEL_CONNECTED switches the UI to connected and starts the timer;
     * intermediate levels keep a disconnect-capable idle UI; not-connected and revoked reset
     * everything, may auto-redial, and check the free quota. The new level is stored last so the
     * branches can compare against the previous one.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Log.e("level", "" + level);
        // Prepares a Looper on a calling thread that lacks one; the UI work itself is posted with
        // runOnUiThread.
        if (Looper.myLooper() == null)
            Looper.prepare();
        runOnUiThread(() -> {
            // Status texts with a resource id are forwarded to the connecting dialog, which also
            // shows or dismisses itself depending on the level.
            if (connectingDialog != null && localizedResId != 0)
                connectingDialog.updateDialog(getString(localizedResId), level);

            // Runs for every level so the remote location reflects the new state before the
            // branches below.
            initRemote(level);
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                // Releases the startup thread if it is still waiting and makes the timer keep
                // rescheduling.
                connected = 1;
                if (ICSOpenVPNApplication.getServer() != null) {
                    // The connected server's id is committed synchronously so later lookups,
                    // auto-redial and restarts select the same server.
                    mEditor.putInt("server-id", ICSOpenVPNApplication.getServer().getId());
                    mEditor.commit();
                }
                btn_connect.setOnClickListener(listener_connected);
                btn_connect.setImageResource(R.drawable.ic_disconnect);

                ImageView img_map = (ImageView) findViewById(R.id.img_map);
                img_map.setImageResource(R.drawable.map_connected);
                ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
                img_hover.setVisibility(View.GONE);
                hover_started = -1;
                btn_connect.setEnabled(true);
                // While connected, the flag shows the virtual country instead of the real one.
                showFlag(prefs.getString("virtual_country_code", ""));
                // Only an account known to be premium swaps to the connected premium layout.
                if (prefs.contains("is_free_plan") && !prefs.getBoolean("is_free_plan", true)) {
                    RelativeLayout layout_premium_connected = (RelativeLayout) findViewById(R.id.layout_premium_connected);
                    LinearLayout layout_premium_disconnected = (LinearLayout) findViewById(R.id.layout_premium_disconnected);
                    layout_premium_disconnected.setVisibility(View.GONE);
                    layout_premium_connected.setVisibility(View.VISIBLE);
                }

                // Starts the timer; it keeps running for as long as connected stays 1.
                new Handler().post(timerRunnable);
                CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.speed_traffic_coordinator);
                coordinator.setVisibility(View.VISIBLE);


                final ImageView img_traffic = (ImageView) findViewById(R.id.img_traffic);
                final ImageView img_speed = (ImageView) findViewById(R.id.img_speed);
                final TextView txt_speed = (TextView) findViewById(R.id.txt_speed);
                // Restores the highlighted icon for the current mode, since the panel is shown
                // again on every connect.
                if (speed_traffic_mode == MODE_TRAFFIC) {
                    img_traffic.setImageResource(R.drawable.up_down_pressed);
                    img_speed.setImageResource(R.drawable.speed_normal);
                    txt_speed.setVisibility(View.GONE);
                } else if (speed_traffic_mode == MODE_SPEED) {
                    img_traffic.setImageResource(R.drawable.up_down_normal);
                    img_speed.setImageResource(R.drawable.speed_pressed);
                    txt_speed.setVisibility(View.VISIBLE);
                }
                final LinearLayout layout_speed_traffic = (LinearLayout) findViewById(R.id.layout_speed_traffic);
                // Sizes the speed icon to the panel height after layout; the listener removes
                // itself so it runs once per connect.
                layout_speed_traffic.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layout_speed_traffic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            layout_speed_traffic.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        }
                        int height = layout_speed_traffic.getHeight();
                        img_speed.getLayoutParams().height = height;
                    }
                });


                // Switching mode redraws at once from the last stored counts instead of waiting
                // for the next byte-count callback.
                img_traffic.setOnClickListener(view -> {
                    speed_traffic_mode = MODE_TRAFFIC;
                    img_traffic.setImageResource(R.drawable.up_down_pressed);
                    img_speed.setImageResource(R.drawable.speed_normal);
                    updateByteCount(in, out, diffIn, diffOut);
                    txt_speed.setVisibility(View.GONE);

                });
                img_speed.setOnClickListener(v -> {
                    speed_traffic_mode = MODE_SPEED;
                    img_traffic.setImageResource(R.drawable.up_down_normal);
                    img_speed.setImageResource(R.drawable.speed_pressed);
                    updateByteCount(in, out, diffIn, diffOut);
                    txt_speed.setVisibility(View.VISIBLE);


                });
            } else if (level != ConnectionStatus.LEVEL_NOTCONNECTED && level != ConnectionStatus.LEVEL_REVOKED) {
                // Intermediate levels (connecting, waiting for input and similar) show the idle
                // map and connect icon while keeping a tap able to start a new attempt.
                btn_connect.setOnClickListener(listener_disconnected);
                ImageView img_map = (ImageView) findViewById(R.id.img_map);
                img_map.setImageResource(R.drawable.map_disconnected);
                if (hover_started != 1) {
                    ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
                    if (btn_connect.getVisibility() == View.VISIBLE)
                        img_hover.setVisibility(View.VISIBLE);
                    else
                        img_hover.setVisibility(View.GONE);
                }
                btn_connect.setImageResource(R.drawable.ic_connect);
                btn_connect.setEnabled(true);
                initRealLocation();
                initRemote(level);
                TextView txt = (TextView) findViewById(R.id.txt_remaining_days);
                txt.setText(prefs.getInt("remaining_days", 0) + "\nDays Left");

                txt = (TextView) findViewById(R.id.txt_points);
                txt.setText(ICSOpenVPNApplication.getAwarded_points() + "\nPoints");

                // During intermediate levels the flag shows the real country again until the
                // tunnel is up.
                showFlag(prefs.getString("real_country_code", ""));

                CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.speed_traffic_coordinator);
                coordinator.setVisibility(View.GONE);
            } else {
                // Only a drop from an established session updates usage, considers auto-redial and
                // clears the cached tunnel address.
                if (connected == 1) {
                    // Keeps the larger figure, so usage never goes back after a disconnect.
                    if (used_traffic > ICSOpenVPNApplication.used_traffic) {
                        ICSOpenVPNApplication.used_traffic = used_traffic;
                        Log.e("ICSOpenVPNApplication.used_traffic", "updated");
                    }
                    // Auto-redial needs the preference and a drop the user did not cause, and is
                    // blocked only for a free plan whose traffic_finished flag is set. The profile
                    // is looked up by the stored "uuid" when none is held.
                    if (!disconnectedByUser && prefs.getBoolean("auto_redial", false)
                            && ((prefs.contains("is_free_plan") && prefs.getBoolean("is_free_plan", true) && !traffic_finished) || !prefs.contains("is_free_plan") || !prefs.getBoolean("is_free_plan", true))) {
                        if (vpnProfile == null) {
                            vpnProfile = getPM().getProfileByName(prefs.getString("uuid", ""));
                        }
                        if (vpnProfile != null) {
                            Log.e("con", "from act_connect$auto_redial");
                            startVPN(vpnProfile);
                        }
                    }
                    // The next connection gets a new address, so the cached one is removed to
                    // force a new lookup.
                    mEditor.remove("new_ip");
                    mEditor.apply();

                }
                // Read before the field is overwritten below; a toast appears only when the
                // previous level was an unfinished attempt, neither null, idle nor connected.
                ConnectionStatus previous_level = Act_Connect.this.level;
                if (previous_level != null && previous_level != ConnectionStatus.LEVEL_NOTCONNECTED) {
                    if (previous_level != ConnectionStatus.LEVEL_CONNECTED)
                        runOnUiThread(() -> Toast.makeText(mAct, R.string.vpn_disconnected, Toast.LENGTH_SHORT).show());

                }
                // Reset on every drop; a revoked tunnel sets it again below.
                disconnectedByUser = false;
                connected = 0;
                btn_connect.setOnClickListener(listener_disconnected);
                ImageView img_map = (ImageView) findViewById(R.id.img_map);
                img_map.setImageResource(R.drawable.map_disconnected);
                ImageView img_hover = (ImageView) findViewById(R.id.img_hover);
                if (hover_started != 1) {
                    if (btn_connect.getVisibility() == View.VISIBLE)
                        img_hover.setVisibility(View.VISIBLE);
                    else
                        img_hover.setVisibility(View.GONE);
                }

                btn_connect.setImageResource(R.drawable.ic_connect);
                btn_connect.setEnabled(true);
                // An unknown or premium plan returns the premium area to its disconnected layout.
                if (!prefs.contains("is_free_plan") || !prefs.getBoolean("is_free_plan", true)) {//premium
                    RelativeLayout layout_premium_connected = (RelativeLayout) findViewById(R.id.layout_premium_connected);
                    LinearLayout layout_premium_disconnected = (LinearLayout) findViewById(R.id.layout_premium_disconnected);
                    layout_premium_disconnected.setVisibility(View.VISIBLE);
                    layout_premium_connected.setVisibility(View.GONE);

                }
                String real_country_code = prefs.getString("real_country_code", "");
                showFlag(real_country_code);
                // The app-wide location code follows the real country while disconnected.
                ICSOpenVPNApplication.location_code = real_country_code;

                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                fab.setImageResource(R.drawable.point);
                // When idle, the button opens the server list for a result so a choice comes back
                // through SELECT_SERVER.
                fab.setOnClickListener(v -> startActivityForResult(new Intent(mAct, Act_Servers.class).putExtra("connected", false), SELECT_SERVER));

                // -1 marks a missing or unparsable quota, so the exact-equality check below is
                // skipped.
                float quota_total = -1;
                try {
                    quota_total = Float.parseFloat(prefs.getString("quota_total", "-1"));
                } catch (Exception ignored) {
                }
                float remaining = prefs.getFloat("remaining", Float.MIN_VALUE);
                // A free plan counts as finished when usage exactly equals a known quota or a
                // stored "remaining" is zero or below; the connect button and overlay are then
                // hidden.
                if (prefs.contains("is_free_plan") && prefs.getBoolean("is_free_plan", true)
                        && ((quota_total != -1 && ICSOpenVPNApplication.used_traffic == quota_total) || (remaining <= 0 && remaining != Float.MIN_VALUE))) {//free finished
                    btn_connect.setVisibility(View.GONE);
                    img_hover.setVisibility(View.GONE);
                    hover_started = -1;
                    Log.e(".txt_free_finished", "state. remaining: " + prefs.getFloat("remaining", -1));
                    TextView txt_free_finished = (TextView) findViewById(R.id.txt_free_finished);
                    txt_free_finished.setVisibility(View.VISIBLE);
                }

                CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.speed_traffic_coordinator);
                coordinator.setVisibility(View.GONE);

                // Set after the reset above, so the flag survives and suppresses auto-redial on
                // the next drop from a connected state.
                if (level == ConnectionStatus.LEVEL_REVOKED)
                    disconnectedByUser = true;

                runOnUiThread(() -> {
                    TextView txt = (TextView) findViewById(R.id.txt_connection_time_premium);
                    txt.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", 0, 0, 0));

                    txt = (TextView) findViewById(R.id.txt_connection_time_free);
                    txt.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", 0, 0, 0));
                });
            }
            // Updated last so every branch above could compare against the previous level.
            Act_Connect.this.level = level;


        });

    }

    /**
     * Binds to OpenVPNService so the disconnect connection sends the stop request; if a binder is
     * already held, the request is also sent right away. The connect button is enabled again in
     * either case.
     */
    private void stopVPN() {
        Intent disconnectVPN = new Intent(mAct, de.blinkt.openvpn.core.OpenVPNService.class);
        disconnectVPN.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(disconnectVPN, disconnect, Context.BIND_AUTO_CREATE);
        if (mService != null) {
            ProfileManager.setConntectedVpnProfileDisconnected(mAct);

            try {
                Log.e("stopVPN", "stopVPN");
                Log.e("goingToStopVPN", "3");
                // The boolean from the service is only logged; nothing here depends on it.
                boolean x = mService.stopVPN(false);
                if (x)
                    Log.e("vpn", "stopped");
                else Log.e("vpn", "not stopped");

            } catch (RemoteException e) {
                Log.e("dis", " " + e.getMessage());
            }

        }
        btn_connect.setEnabled(true);
    }

    /**
     * Builds the drawer: toggle icon, a plan-dependent menu list, share and social buttons, logout
     * and the version label. onCreate and onResume both call it, so a plan change refreshes the
     * menu.
     */
    final void initNavigationDrawer() {

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ImageView img_menu = (ImageView) findViewById(R.id.img_menu);
        img_menu.setImageDrawable(new IconicsDrawable(mAct, GoogleMaterial.Icon.gmd_menu).color(Color.WHITE).sizeDp(20));
        // One toggle: closes the drawer when open, opens it otherwise.
        img_menu.setOnClickListener(v -> {

            Log.e("nav", "nav");
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                Log.e("open", "open");

            } else {

                drawer.openDrawer(GravityCompat.START);
                Log.e("close", "close");

            }
        });


        //--initialize list of drawer menus based on premium or free user
        int menus[] = (prefs.contains("is_free_plan") && prefs.getBoolean("is_free_plan", true)) ?
                //free
                new int[]{
                        R.string.account,
                        R.string.newsAndOffers,
                        R.string.settings,
                        R.string.premium,
                        0,
                        R.string.help,
                        R.string.send_feedback
                } :
                //premium
                new int[]{
                        R.string.account,
                        R.string.settings,
                        R.string.newsAndOffers,
                        0,
                        R.string.help,
                        R.string.send_feedback
                };
        //initialize list of drawer menus based on premium or free user---

        RecyclerView list = (RecyclerView) findViewById(R.id.list_menus);
        // The menu entries are string resource ids in display order; the 0 entry is handled by
        // Adapter_Navigation_Drawer like any other id. Free accounts get an extra premium entry
        // and a different order.
        list.setLayoutManager(new LinearLayoutManager(mAct));
        list.setAdapter(new Adapter_Navigation_Drawer(mAct, menus));

        ImageView img_share = (ImageView) findViewById(R.id.img_share);
        // Shares the contact link as plain text through the system chooser.
        img_share.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setData(Uri.parse("https://www.vendor.example/contact"));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://www.vendor.example/contact");
            startActivity(intent);
        });


        // Opens the social profile page in whatever app handles the link.
        ImageView img_facebook = (ImageView) findViewById(R.id.img_facebook);
        img_facebook.setImageDrawable(new IconicsDrawable(mAct, Entypo.Icon.ent_facebook_with_circle));
        img_facebook.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/ExampleVendor"));
            startActivity(intent);
        });


        ImageView img_twitter = (ImageView) findViewById(R.id.img_twitter);
        img_twitter.setImageDrawable(new IconicsDrawable(mAct, Entypo.Icon.ent_twitter_with_circle));
        img_twitter.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://twitter.com/examplevendor"));
            startActivity(intent);
        });


        // Icon and label both log out; the icon forwards to the label's click.
        ImageView logout = (ImageView) findViewById(R.id.img);
        logout.setImageDrawable(new IconicsDrawable(mAct, CommunityMaterial.Icon.cmd_logout).color(Color.parseColor("#727272")).sizeDp(20));
        TextView txt_logout = (TextView) findViewById(R.id.txt);
        txt_logout.setText(R.string.log_out);

        txt_logout.setOnClickListener(v -> logOut());
        logout.setOnClickListener(v -> txt_logout.performClick());

        // The badge is always hidden here.
        TextView txt_badge = (TextView) findViewById(R.id.txt_badge);
        txt_badge.setVisibility(View.GONE);


        // Shows the app name with the installed versionName; a lookup failure only prints the
        // stack trace.
        TextView txt_version = (TextView) findViewById(R.id.txt_version);
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txt_version.setText(getString(R.string.app) + " v" + version);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Allowed only when the last reported level is not connected; a null level also counts as not
     * allowed and shows the refusal toast. Clears account preferences, app-wide state and the
     * cached config, then returns to the login screen.
     */
    public void logOut() {
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            mEditor.remove("password");
            mEditor.remove("server-id");
            mEditor.remove("virtual_country_code");
            mEditor.remove("virtual_country_name");
            mEditor.remove("virtual_country_ip");
            mEditor.remove("serversJson");
            mEditor.remove("fav_servers");
            mEditor.remove("prefered_config");
            mEditor.remove("default_protocol");
            mEditor.remove("uuid");
            mEditor.remove("remaining");
            mEditor.remove("is_free_plan");
            mEditor.remove("remaining_days");
            mEditor.remove("quota_total");
            mEditor.remove("quota_remaining");
            // commit, not apply, so the cleared keys are on disk before the next screen starts and
            // reads them.
            mEditor.commit();
            // Resets the application's static account and server state to its logged-out values.
            ICSOpenVPNApplication.setServer(null);
            ICSOpenVPNApplication.setServersList(null);
            ICSOpenVPNApplication.setAwarded_points(-1);
            ICSOpenVPNApplication.setExpiration_date(null);
            ICSOpenVPNApplication.setSym_connections(-1);
            ICSOpenVPNApplication.setRemaining_days(-1);
            ICSOpenVPNApplication.setPremium(false);
            ICSOpenVPNApplication.setNews(null);
            ICSOpenVPNApplication.setMyIP(null);
            ICSOpenVPNApplication.setLocal_confing_path(null);
            ICSOpenVPNApplication.used_traffic = 0;
            ICSOpenVPNApplication.location_code = null;
            // Deletes the downloaded config so the next account cannot import it.
            String path = getCacheDir().getAbsolutePath();
            File f = new File(path, "config.ovpn");
            if (f.exists()) {
                boolean k = f.delete();
                Log.e("logOut", " " + k);
            }
            // Finishes first so this screen is not left under the login screen.
            finish();
            startActivity(new Intent(mAct, Act_Login.class));

        } else
            Toast.makeText(mAct, R.string.you_can_not_log_out_while_you_are_connected, Toast.LENGTH_SHORT).show();

    }

    /**
     * Marks the activity paused and releases what onResume acquired. The binding is only released
     * when a binder is held.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mEditor.putBoolean("paused", true);
        mEditor.commit();

        // Balanced with the registration in onResume; calling it without that registration would
        // throw.
        unregisterReceiver(connectionReceiver);
        try {
            if (mService != null) {
                unbindService(disconnect);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers the start-time receiver and the VpnStatus listeners; VpnStatus then reports the
     * current state, which releases the startup thread. It also refreshes the remote location and
     * performs a pending auto-connect.
     */
    @Override
    protected void onResume() {
        Log.e("onres", "ume");
        super.onResume();
        mEditor.putBoolean("paused", false);
        mEditor.commit();

        // Paired with the unregister in onPause.
        registerReceiver(connectionReceiver, new IntentFilter("connectionReceiver"));
        VpnStatus.addByteCountListener(mAct);
        VpnStatus.addStateListener(mAct);
        // Before any state has arrived, the remote fields are drawn as if disconnected; the second
        // call then returns because level is still null.
        if (level == null)
            initRemote(ConnectionStatus.LEVEL_NOTCONNECTED);
        initRemote(level);
        // A one-shot "connect" preference triggers the same path as a tap, then is removed so a
        // later resume does not connect again.
        if (prefs.getBoolean("connect", false)) {
            btn_connect.performClick();
            mEditor.remove("connect");
            mEditor.apply();
        }
        initNavigationDrawer();
        // Zeroes both timer labels on resume while disconnected.
        if (connected == 0) {
            TextView txt = (TextView) findViewById(R.id.txt_connection_time_premium);
            txt.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", 0, 0, 0));

            txt = (TextView) findViewById(R.id.txt_connection_time_free);
            txt.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", 0, 0, 0));

        }
    }

    /**
     * Shortcut to the ProfileManager singleton for this context.
     */
    private ProfileManager getPM() {
        return ProfileManager.getInstance(mAct);
    }

    /**
     * Applies split-tunnel preferences to the profile and saves and launches it, unless a VPN is
     * already active with this profile's UUID. A null profile only shows an error toast.
     */
    private void startVPN(VpnProfile profile) {
        Log.e("startVPN", "startVPN");
        if (profile == null) {
            Toast.makeText(mAct, R.string.error_creating_profile, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only when split tunneling is on and the app list holds at least one ";;" separator is
        // the profile's app list changed.
        if (prefs.getBoolean("split_tunneling", false)) {
            String allowedAppVPNAdressesString = prefs.getString("selected_apps", "");
            if (allowedAppVPNAdressesString.contains(";;")) {
                // In disallow mode the list is edited to remove one package entry; in allow mode
                // this app's own package is appended so its traffic stays in the allowed set.
                if (prefs.getBoolean("apps_are_disallowed", false)) {
                    //remove my package name
                    if (allowedAppVPNAdressesString.contains("com.ixrono.vpn")) {
                        if (allowedAppVPNAdressesString.contains(";;com.rapidvpn.vpn;;"))
                            allowedAppVPNAdressesString = allowedAppVPNAdressesString.replace(";;com.rapidvpn.vpn;;", ";;");
                        else if (allowedAppVPNAdressesString.startsWith("com.ixrono.vpn;;"))
                            allowedAppVPNAdressesString = allowedAppVPNAdressesString.replaceFirst("com.ixrono.vpn;;", "");
                    }
                } else {
                    allowedAppVPNAdressesString += "com.ixrono.vpn;;";
                }
                //split package names
                String[] allowedAppVPNAdressesList = allowedAppVPNAdressesString.split(";;");
                // split drops trailing empty strings, so "a.b;;c.d;;" becomes two package names.
                if (allowedAppVPNAdressesList.length > 0)
                    profile.mAllowedAppsVpn.addAll(Arrays.asList(allowedAppVPNAdressesList));
                // The same preference decides whether the listed apps are excluded from or the
                // only ones using the tunnel.
                profile.mAllowedAppsVpnAreDisallowed = prefs.getBoolean("apps_are_disallowed", false);
            }
        }

        // Skips the launch when this exact profile is already the active connection, avoiding a
        // restart of a running tunnel.
        if (!VpnStatus.isVPNActive() || !profile
                .getUUIDString().equals(VpnStatus.getLastConnectedVPNProfile())) {
            // Saved before launch because launchVPN reloads the profile by UUID from
            // ProfileManager.
            getPM().saveProfile(mAct, profile);


            Log.e("uuid", " " + profile.getUUIDString());
            // Stored so auto-redial and ServiceStartedReceiver can find the profile later.
            mEditor.putString("uuid", profile.getUUIDString());
            mEditor.apply();
            launchVPN(profile.getUUID().toString());

        }
    }

    /**
     * An open drawer just closes. Otherwise both branches go to the login screen with "exit" set
     * and clear the activities above it; while a VPN log message shows activity, "paused" is
     * committed first.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            String logmessage = VpnStatus.getLastCleanLogMessage(mAct);
            // No log message, or one saying no process runs, counts as disconnected.
            if (logmessage == null || logmessage.isEmpty() || logmessage.toLowerCase().contains("no process running")) {//not connected
                Intent intent = new Intent(mAct, Act_Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("exit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            } else {
                mEditor.putBoolean("paused", true);
                mEditor.commit();
                Intent intent = new Intent(mAct, Act_Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("exit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        }
    }

    //copy config.ovpn file
    private void copyConf() {
        // Copies config.ovpn from assets into the cache directory unless the "confcopied"
        // preference is true, and records the outcome of the copy under "dbcopied".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);

        SharedPreferences.Editor edit = prefs.edit();
        boolean b = prefs.getBoolean("confcopied", false);
        if (!b) {
            String path = getCacheDir().getAbsolutePath();
            try {
                copyFromAssets("config.ovpn", path);
                edit.putBoolean("dbcopied", true);
                edit.apply();
            } catch (IOException ignored) {
                edit.putBoolean("dbcopied", false);
                edit.apply();
            }
        }
    }

    //copy a file from assets
    private void copyFromAssets(String source, String destinationDirectory) throws IOException {
        // Creates the destination directory if needed and copies the asset in 1 KB chunks,
        // overwriting any existing file of the same name.
        AssetManager assetManager = getAssets();
        InputStream in = assetManager.open(source);
        File outFile = new File(destinationDirectory);
        if (!outFile.exists()) {
            outFile.mkdirs();
            outFile.setWritable(true);
            outFile.setReadable(true);

        }
        outFile = new File(destinationDirectory + "/" + source);
        OutputStream out = new FileOutputStream(outFile);
        byte[] buffer = new byte[1024];
        int i;
        // read returns -1 at end of stream; the loop also stops on a 0-byte read.
        while ((i = in.read(buffer)) > 0) {
            out.write(buffer, 0, i);
        }
        out.flush();
        out.close();
        in.close();
    }

    private AsyncTask<Void, Void, Integer> mImportTask;

    //download config.ovpn file and import it
    private void startImportConfigFilePicker() {

        // On success the file is expected at <cache>/config.ovpn and imported; on failure or an
        // import error the dialog closes, the button returns to connect and an error toast shows.
        new DownloadConfig(mAct) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // The cache path is also stored app-wide as the local config location.
                if (aBoolean) {
                    String path = getCacheDir().getAbsolutePath();
                    ICSOpenVPNApplication.setLocal_confing_path(path);
                    final File f = new File(path, "config.ovpn");

                    Uri content_url = Uri.fromFile(f);
                    // A cancel during the download skips the import and stops whatever may have
                    // started.
                    if (!userDisconnected) {
                        if (!startConfigImport(content_url)) {
                            connectingDialog.updateDialog("", ConnectionStatus.LEVEL_NOTCONNECTED);
                            btn_connect.setOnClickListener(listener_disconnected);
                            Toast.makeText(mAct, R.string.error_getting_server_configurations, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e("stvpn", "2");
                        stopVPN();
                        btn_connect.setOnClickListener(listener_disconnected);

                    }
                } else {
                    connectingDialog.updateDialog("", ConnectionStatus.LEVEL_NOTCONNECTED);
                    btn_connect.setOnClickListener(listener_disconnected);
                    Toast.makeText(mAct, R.string.error_getting_server_configurations, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }


    /**
     * Wraps the file URI in an import intent and hands it to Import synchronously on this thread;
     * returns false when the URI is missing or the user cancelled.
     */
    private boolean startConfigImport(Uri uri) {
        Log.e("startConfigImport", "startConfigImport");
        Intent startImport = new Intent(mAct, ConfigConverter.class);
        startImport.putExtra("go_on", true);
        startImport.setAction("de.blinkt.openvpn.IMPORT_PROFILE");
        startImport.setData(uri);
        Import imp = new Import();
        return imp.doImportIntent(startImport);

    }

    /**
     * Outer import fields; the Import class declares its own mResult, which its methods use.
     */
    private VpnProfile mResult;
    /**
     * Password copied into this field for a profile that needs user/password input; mConnection
     * caches it in the status service before the launch is retried.
     */
    private String mTransientAuthPW;
    private String mTransientCertOrPCKS12PW;

    //imports the downloaded config.ovpn file as a profile
    class Import {

        /**
         * Import performs the profile import inside the activity: it resolves a file name, parses
         * the config in the background, inlines the files it references, and saves and launches
         * the profile. Its steps run in that order and each rechecks userDisconnected.
         */
        private static final int PERMISSION_REQUEST_EMBED_FILES = 37231;
        private static final int RESULT_INSTALLPKCS12 = 7;
        /**
         * Path or inline content of an auth-user-pass file, applied to the profile in saveProfile.
         */
        private String mEmbeddedPwFile;
        /**
         * The parsed profile; null after a parse failure, which the background task reports as -3.
         */
        private VpnProfile mResult;

        /**
         * Fails at once when the intent has no data URI.
         */
        private boolean doImportIntent(Intent intent) {
            Uri uri = intent.getData();
            return uri != null && doImportUri(uri);

        }

        /**
         * Derives a profile name from the URI (file name or display name without .ovpn or .conf),
         * records the path segments for file searching and starts the background import.
         */
        private boolean doImportUri(Uri data) {
            Log.e("doImportUri", "doImportUri");
            // A cancel before import stops the attempt and resets the button.
            if (userDisconnected) {
                Log.e("stvpn", "7");
                stopVPN();
                btn_connect.setOnClickListener(listener_disconnected);

                return false;
            }
            String fileName = null;

            // File URIs and paths ending in .ovpn or .conf use their last segment, trimmed after
            // any remaining slash. Example: ".../cache/config.ovpn" gives "config.ovpn".
            if (data.getScheme() != null && data.getScheme().equals("file") || (data.getLastPathSegment() != null && (data.getLastPathSegment().endsWith(".ovpn") || data.getLastPathSegment().endsWith(".conf")))) {

                fileName = data.getLastPathSegment();

                if (fileName.lastIndexOf('/') != -1)
                    fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            }

            // Kept for findFileRaw, which tries every prefix of these segments as a directory.
            mPathsegments = data.getPathSegments();

            // A content provider's DISPLAY_NAME, when present, overrides the name taken from the
            // path.
            Cursor cursor = getContentResolver().query(data, null, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameindex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameindex != -1) {
                        String displayName = cursor.getString(nameindex);
                        if (displayName != null) {
                            fileName = displayName;
                        }
                    }

                    cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);

                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Example: "config.ovpn" becomes "config"; any occurrence of either extension in the
            // name is removed, not only a suffix.
            if (fileName != null) {
                fileName = fileName.replace(".ovpn", "").replace(".conf", "");
            }
            // Checked again because the cursor query may take time and the user may cancel
            // meanwhile.
            if (!userDisconnected) {
                startImportTask(data, fileName);
                return true;
            } else {
                Log.e("stvpn", "8");
                stopVPN();
                btn_connect.setOnClickListener(listener_disconnected);

                return false;
            }
        }


        /**
         * Parses off the UI thread and returns 0 on success, -2 when the stream cannot be opened
         * and -3 when parsing produced no profile; onPostExecute then names and saves the profile
         * or stops.
         */
        private void startImportTask(final Uri data, final String fillFilename) {
            Log.e("startImportTask", "startImportTask");

            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    InputStream is = null;
                    try {
                        is = getContentResolver().openInputStream(data);

                        doImport(is);
                    } catch (FileNotFoundException | SecurityException fe) {
                        Log.e("error", " " + fe.getMessage());
                        return -2;
                    }
                    // doImport sets mResult to null on any parse error, so this reports a failed
                    // parse.
                    if (mResult == null)
                        return -3;


                    return 0;
                }


                @Override
                protected void onPostExecute(Integer result) {
                    Log.e("startImportTask", "onPostExecute");
                    // A cancel during parsing stops here before anything is saved.
                    if (userDisconnected) {
                        Log.e("stvpn", "9");
                        stopVPN();
                        btn_connect.setOnClickListener(listener_disconnected);
                        return;
                    }

                    // Any non-zero code stops the attempt and returns the button to connect.
                    if (result == 0) {
                        mResult.mName = getUniqueProfileName(fillFilename);
                        userActionSaveProfile();
                    } else {
                        Log.e("stvpn", "10");
                        stopVPN();
                        btn_connect.setOnClickListener(listener_disconnected);
                    }

                }

            }.execute();


        }


        /**
         * Parses the stream into a profile and inlines referenced files; IO or parse errors leave
         * mResult null.
         */
        private void doImport(InputStream is) {
            ConfigParser cp = new ConfigParser();
            try {
                InputStreamReader isr = new InputStreamReader(is);
                cp.parseConfig(isr);
                mResult = cp.convertProfile();
                // Must follow convertProfile, since it reads and rewrites the profile's file
                // fields.
                embedFiles(cp);

            } catch (IOException | ConfigParser.ConfigParseError e) {
                Log.e("er ConfigParser", " " + e.getMessage());

                mResult = null;
            }


        }

        /**
         * Replaces any profile called "profile" with the new one, then installs an embedded PKCS12
         * through the system key installer or saves and launches directly. A null mResult only
         * shows an import error.
         */
        private boolean userActionSaveProfile() {
            if (userDisconnected) {
                Log.e("stvpn", "11");
                stopVPN();
                btn_connect.setOnClickListener(listener_disconnected);

                return false;
            }
            Log.e("userActionSaveProfile", "userActionSaveProfile");

            if (mResult != null) {
                // The fixed name overrides the unique name chosen earlier, so each import replaces
                // the previous imported profile.
                mResult.mName = "profile";
                ProfileManager vpl = ProfileManager.getInstance(mAct);
                if (vpl.getProfileByName(mResult.mName) != null) {

                    VpnProfile oldProfile = vpl.getProfileByName(mResult.mName);

                    vpl.removeProfile(mAct, oldProfile);

                }
                // Install an embedded PKCS12 certificate if present
                Intent intent = installPKCS12();
                if (userDisconnected) {
                    Log.e("stvpn", "12");
                    stopVPN();
                    btn_connect.setOnClickListener(listener_disconnected);

                    return false;
                }
                Log.e("userActionSaveProfile", "end");
                // With an embedded PKCS12, the key installer opens and saving does not happen
                // here; RESULT_INSTALLPKCS12 is not one of the codes onActivityResult handles.
                if (intent != null)
                    startActivityForResult(intent, RESULT_INSTALLPKCS12);
                else
                    saveProfile();

            } else {
                Toast.makeText(mAct, R.string.import_config_error, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        /**
         * Applies embedded credentials, registers and persists the profile and the profile list,
         * reloads it by UUID and starts it.
         */
        private void saveProfile() {
            Log.e("saveProfile", "saveProfile");
            Intent returnIntent = new Intent();
            ProfileManager vpl = ProfileManager.getInstance(mAct);
            // An empty or null password file leaves the profile's own authentication settings
            // untouched.
            if (!TextUtils.isEmpty(mEmbeddedPwFile))
                ConfigParser.useEmbbedUserAuth(mResult, mEmbeddedPwFile);

            vpl.addProfile(mResult);
            vpl.saveProfile(mAct, mResult);
            vpl.saveProfileList(mAct);
            returnIntent.putExtra("de.blinkt.openvpn.profileUUID", mResult.getUUID().toString());
            String uuid = mResult.getUUID().toString();
            // Reloaded through ProfileManager so the launch uses the same stored instance that
            // startVPN and launchVPN look up.
            vpnProfile = ProfileManager.get(mAct, uuid);
            Log.e("con", "from saveprofile");
            startVPN(vpnProfile);
        }

        /**
         * Returns a KeyChain install intent carrying the Base64-decoded PKCS12 bytes when the
         * profile embeds one, otherwise null. An empty alias becomes null and is not added, so the
         * installer picks the name.
         */
        private Intent installPKCS12() {
            String pkcs12Filename = mResult.mPKCS12Filename;
            if (VpnProfile.isEmbedded(pkcs12Filename)) {
                Intent intent = KeyChain.createInstallIntent();
                // The embedded content is Base64 text, as written by readFileContent for PKCS12
                // files.
                byte[] pkcs12datas = Base64.decode(VpnProfile.getEmbeddedContent(pkcs12Filename), Base64.DEFAULT);
                intent.putExtra(KeyChain.EXTRA_PKCS12, pkcs12datas);
                if (mAliasName.equals(""))
                    mAliasName = null;
                if (mAliasName != null)
                    intent.putExtra(KeyChain.EXTRA_NAME, mAliasName);
                return intent;
            }
            return null;
        }

        /**
         * For a profile with an embedded PKCS12 file, moves authentication type 7 to
         * TYPE_USERPASS_PKCS12 and type 2 to TYPE_PKCS12; other types stay.
         */
        private void setAuthTypeToEmbeddedPKCS12() {
            if (VpnProfile.isEmbedded(mResult.mPKCS12Filename)) {
                if (mResult.mAuthenticationType == 7)
                    mResult.mAuthenticationType = VpnProfile.TYPE_USERPASS_PKCS12;
                if (mResult.mAuthenticationType == 2)
                    mResult.mAuthenticationType = VpnProfile.TYPE_PKCS12;
            }
        }

        /**
         * Prefers the parser's name unless it is "converted Profile", else the proposed name, then
         * numbers the converted-profile string until the name is free. Example: with "config"
         * taken, tries the converted_profile string, then converted_profile_i with 2, 3 and so on.
         */
        private String getUniqueProfileName(String proposed) {
            ProfileManager pm = ProfileManager.getInstance(mAct);

            String name = proposed;
            if (mResult.mName != null && !"converted Profile".equals(mResult.mName))
                name = mResult.mName;
            int count = 0;
            // A null name also enters the loop, so the result is never null.
            while (name == null || pm.getProfileByName(name) != null) {
                if (++count == 1)
                    name = getString(R.string.converted_profile);
                else
                    name = getString(R.string.converted_profile_i, count);
            }
            return name;
        }

        /**
         * Segments of the imported URI, set by doImportUri before parsing; findFileRaw reads them.
         */
        private transient List<String> mPathsegments;
        private AsyncTask<Void, Void, Integer> mImportTask;
        /**
         * Name suggested to the key installer; embedFiles sets it from the PKCS12 file name.
         */
        private String mAliasName = null;


        /**
         * Resolves a file named in the config. Null stays null and embedded stays as is. If the
         * file is not found, the result is null in find-only mode and the original name otherwise;
         * if found, the absolute path in find-only mode and inline content otherwise.
         */
        private String embedFile(String filename, Utils.FileType type, boolean onlyFindFileNoTSelect) {
            if (filename == null)
                return null;

            // Already embedded, nothing to do
            if (VpnProfile.isEmbedded(filename))
                return filename;

            // findFile ignores the type and searches by name alone.
            File possibleFile = findFile(filename, type);
            if (possibleFile == null)
                if (onlyFindFileNoTSelect)
                    return null;
                else
                    return filename;
            else if (onlyFindFileNoTSelect)
                return possibleFile.getAbsolutePath();
            else
                return readFileContent(possibleFile, (type == Utils.FileType.PKCS12));
        }


        private File findFile(String filename, Utils.FileType fileType) {
            return findFileRaw(filename);
        }

        /**
         * Searches for a readable file: first under each prefix of the config URI's path, then
         * under external storage and the filesystem root, trying longer and longer trailing parts
         * of the given path. Returns null for a null or empty name or when nothing is readable.
         */
        private File findFileRaw(String filename) {
            if (filename == null || filename.equals(""))
                return null;

            // "/" is searched as a fallback root in addition to external storage.
            File extDir = Environment.getExternalStorageDirectory();
            File sdcard = new File("/");

            HashSet<File> dirlist = new HashSet<>();
            // Try the path prefixes of the config file

            for (int segmentRemove = mPathsegments.size() - 1; segmentRemove >= 0; segmentRemove--) {
                // Rebuilds the path from the first segment up to segmentRemove, longest first; all
                // prefixes go into the same set.
                String pathprefix = "";
                for (int i = 0; i <= segmentRemove; i++) {
                    pathprefix += "/" + mPathsegments.get(i);
                }
                // A document-style segment such as "root:vpn/config.ovpn" is also mapped to a
                // directory under external storage: the part after the colon is URL-decoded and
                // cut at its last slash, giving <external>/vpn.
                if (pathprefix.indexOf(':') != -1 && pathprefix.lastIndexOf('/') > pathprefix.indexOf(':')) {
                    String rawpath = pathprefix.substring(pathprefix.indexOf(':') + 1, pathprefix.length());
                    try {
                        rawpath = URLDecoder.decode(rawpath, "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                    rawpath = rawpath.substring(0, rawpath.lastIndexOf('/'));
                    dirlist.add(new File(extDir, rawpath));
                }
                // The raw prefix itself is also tried as a directory, even when it names the
                // config file.
                dirlist.add(new File(pathprefix));

            }

            // Try external search directories as path prefixes
            dirlist.add(extDir);
            dirlist.add(sdcard);

            // Generate some path combinations
            String[] parts = filename.split("/");

            // The directories come from a HashSet, so their order is unspecified; when several
            // contain a match, which one is returned depends on that order.
            for (File rootdir : dirlist) {
                String partialname = "";

                // Example for "keys/ca.crt": each directory is tried with "ca.crt" first, then
                // "keys/ca.crt"; the first readable file wins.
                for (int i = parts.length - 1; i >= 0; i--) {
                    if (i == parts.length - 1)
                        partialname = parts[i];
                    else
                        partialname = parts[i] + "/" + partialname;
                    File name = new File(rootdir, partialname);
                    if (name.canRead())
                        return name;
                }
            }
            return null;
        }


        String readFileContent(File possibleFile, boolean base64encode) {


            byte[] filedata;
            try {
                filedata = readBytesFromFile(possibleFile);
            } catch (IOException e) {
                return null;
            }

            String data;
            if (base64encode) {
                data = Base64.encodeToString(filedata, Base64.DEFAULT);
            } else {
                data = new String(filedata);
            }

            // The markers let the profile hold the original file name and content together.
            String cfg = "[[NAME]]" + possibleFile.getName();
            cfg += "[[INLINE]]" + data;
            return cfg;
        }


        /**
         * Reads a whole file into memory, refusing files over 2 MiB; stops early if the stream
         * ends before the reported length.
         */
        private byte[] readBytesFromFile(File file) throws IOException {
            long len = file.length();
            // 1024 * 1024 * 2 = 2,097,152 bytes; the same limit applies to every embedded file
            // type.
            final long MAX_PKCS12_SIZE = 1024 * 1024 * 2;
            if (len > MAX_PKCS12_SIZE)
                throw new IOException("File size of file to import too large.");
            InputStream input = new FileInputStream(file);

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int) len];

            // Read in the bytes
            int offset = 0;
            int bytesRead;
            // read may return fewer bytes than asked, so the offset advances until the array is
            // full or read returns -1.
            while (offset < bytes.length
                    && (bytesRead = input.read(bytes, offset, bytes.length
                    - offset)) >= 0) {
                offset += bytesRead;
            }
            // Close the input stream and return bytes
            input.close();
            return bytes;
        }


        /**
         * Sets the PKCS12 alias from the file's name, then replaces each file reference in the
         * profile with inline content through embedFile; the CRL keeps a found path instead.
         */
        void embedFiles(ConfigParser cp) {
            // The alias is the file name without ".p12", or "Imported PKCS12" when the file cannot
            // be found.
            if (mResult.mPKCS12Filename != null) {
                File pkcs12file = findFileRaw(mResult.mPKCS12Filename);
                if (pkcs12file != null)
                    mAliasName = pkcs12file.getName().replace(".p12", "");
                else
                    mAliasName = "Imported PKCS12";
            }
            // Each reference that resolves to a readable file becomes inline content; unresolved
            // names stay so the profile still records them.
            mResult.mCaFilename = embedFile(mResult.mCaFilename, Utils.FileType.CA_CERTIFICATE, false);

            mResult.mClientCertFilename = embedFile(mResult.mClientCertFilename, Utils.FileType.CLIENT_CERTIFICATE, false);

            mResult.mClientKeyFilename = embedFile(mResult.mClientKeyFilename, Utils.FileType.KEYFILE, false);
            mResult.mTLSAuthFilename = embedFile(mResult.mTLSAuthFilename, Utils.FileType.TLS_AUTH_FILE, false);
            mResult.mPKCS12Filename = embedFile(mResult.mPKCS12Filename, Utils.FileType.PKCS12, false);
            // Find-only mode: the CRL resolves to an absolute path, or null when not found.
            mResult.mCrlFilename = embedFile(mResult.mCrlFilename, Utils.FileType.CRL_FILE, true);

            // The auth-user-pass file is resolved like the others; the second assignment replaces
            // the raw name with its resolved form.
            if (cp != null) {
                mEmbeddedPwFile = cp.getAuthUserPassFile();
                mEmbeddedPwFile = embedFile(cp.getAuthUserPassFile(), Utils.FileType.USERPW_FILE, false);
            }
        }
    }


    /**
     * Continues the pipeline after returning activities. IMPORT_PROFILE starts a returned profile,
     * START_VPN_PROFILE supplies credentials or launches OpenVPN, SELECT_SERVER applies the chosen
     * server, and REQUEST_LOCATION rereads the network name. Also re-entered directly with null
     * data by launchVPN and mConnection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel while another activity was in front stops the attempt regardless of the result.
        if (userDisconnected) {
            Log.e("stvpn", "3");
            stopVPN();
            btn_connect.setOnClickListener(listener_disconnected);

            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // Reads the returned profile UUID from the result intent and starts that profile.
            if (requestCode == IMPORT_PROFILE) {
                String uuid = (data.getStringExtra("de.blinkt.openvpn.profileUUID"));
                vpnProfile = ProfileManager.get(mAct, uuid);
                startVPN(vpnProfile);

            } else if (requestCode == START_VPN_PROFILE) {

                // Computes whether the profile still needs a username or password given the cached
                // transient values; a null profile counts as not needing input.
                boolean isUserPWInput_needed = vpnProfile != null && vpnProfile.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW) != 0;


                // Fills in the login credentials and binds the status service; its connection
                // caches the password and then re-enters this branch to launch.
                if (isUserPWInput_needed) {
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                    vpnProfile.mUsername = username;
                    vpnProfile.mPassword = password;
                    mTransientAuthPW = password;
                    Intent service = new Intent(mAct, OpenVPNStatusService.class);
                    bindService(service, mConnection, Context.BIND_AUTO_CREATE);
                } else if (vpnProfile != null) {
                    // Marks the profile as recently used and starts the OpenVPN process.
                    ProfileManager.updateLRU(this, vpnProfile);
                    VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
                } else {
                    Log.e("stvpn", "3.1");
                    stopVPN();
                    btn_connect.setOnClickListener(listener_disconnected);

                }
            } else if (requestCode == SELECT_SERVER) {
                // The server list returns the chosen id under "server"; -1 makes getServer use the
                // stored id.
                int server_id = data.getIntExtra("server", -1);
                getServer(server_id);
            }
        } else if (requestCode == START_VPN_PROFILE) {
            // Consent denied or cancelled: the connecting dialog closes and the button returns to
            // connect.
            if (connectingDialog != null)
                connectingDialog.updateDialog("", ConnectionStatus.LEVEL_NOTCONNECTED);

        }

        // Runs on any result code, since returning from location settings does not report success.
        if (requestCode == REQUEST_LOCATION)
            getNetworkName();
    }

    /**
     * Connection to the status service that caches the VPN passwords
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Caches the transient passwords in the status service under the profile UUID, then calls
        // onActivityResult with RESULT_OK and null data to continue the launch. The null data is
        // safe because START_VPN_PROFILE does not read it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IServiceStatus ss = IServiceStatus.Stub.asInterface(service);
            try {

                // Each non-null transient password is cached under its own numeric type.
                if (mTransientAuthPW != null) {
                    ss.setCachedPassword(vpnProfile.getUUIDString(), 3, mTransientAuthPW);
                }
                if (mTransientCertOrPCKS12PW != null) {
                    ss.setCachedPassword(vpnProfile.getUUIDString(), 2, mTransientCertOrPCKS12PW);
                }
                Log.e("onServiceConnected", "onServiceConnected");
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);

            } catch (RemoteException e) {
                Log.e("error service", "" + e.getMessage());

            }
            // Unbound right after use; the binding lasts only for this handoff.
            unbindService(mConnection);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    /**
     * Selects a server by id from the loaded list, stores its id and shows its address and short
     * name. Without a list it starts at most one getServers fetch.
     */
    private void getServer(int server_id) {
        // -1 means no explicit choice, so the last stored id is used.
        if (server_id == -1)
            server_id = prefs.getInt("server-id", -1);
        if (ICSOpenVPNApplication.getServersList() != null) {

            // Stops at the first id match; with no match the previously selected server stays.
            for (Server server : ICSOpenVPNApplication.getServersList())
                if (server.getId() == server_id) {
                    ICSOpenVPNApplication.setServer(server);
                    mEditor.putInt("server-id", server_id);
                    mEditor.apply();
                    break;
                }

            if (ICSOpenVPNApplication.getServer() != null) {
                TextView txt_ip_remote = (TextView) findViewById(R.id.location_ip_remote);
                TextView txt_country_remote = (TextView) findViewById(R.id.location_name_remote);

                txt_ip_remote.setText(ICSOpenVPNApplication.getServer().getIp());
                txt_country_remote.setText(ICSOpenVPNApplication.getServer().getShortName());
            }
        } else {
            // getServersStarted prevents overlapping fetches; getServers clears it on success or
            // from the retry button.
            if (!getServersStarted) {

                getServersStarted = true;
                new getServers(username, password).execute();
            }
        }
    }

    /**
     * Reloads the profile by UUID, checks it, runs optional root commands for the tun device, and
     * asks the system for VPN consent. Without a dialog it proceeds straight to onActivityResult.
     */
    void launchVPN(String profile_uuid) {
        Log.e("launchVPN", "launchVPN");
        vpnProfile = ProfileManager.get(this, profile_uuid);
        if (vpnProfile == null) {
            return;
        }
        // A profile with configuration errors stops silently here.
        if (vpnProfile.checkProfile(this) != R.string.no_error_found)
            return;

        // Returns an intent when the user must approve this app as the VPN provider, and null when
        // consent already exists.
        Intent intent = VpnService.prepare(this);

        // Check if we want to fix /dev/tun
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this);
        // These preferences come from Preferences, not from the default preferences field used
        // elsewhere.
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        // Loads the tun kernel module as root before starting.
        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        // mCmfixed prevents running the ownership change again once any root command has
        // succeeded.
        if (usecm9fix && !mCmfixed) {
            execeuteSUcmd("chown system /dev/tun");

        }
        // The state becomes waiting for user input while the consent dialog is shown.
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // A cancel before the consent dialog appears stops here so no system dialog opens.
            if (userDisconnected) {
                btn_connect.setOnClickListener(listener_disconnected);

                Log.e("stvpn", "4");
                stopVPN();
                return;
            }
            // Devices without a VPN consent activity throw, which is logged as missing VPN
            // support.
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Consent already granted: continue as if the consent dialog returned OK.
            Log.e("l1", "l1");
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Runs the command through "su -c" and waits for it; exit code 0 sets mCmfixed. Start or wait
     * failures are logged to VpnStatus.
     */
    private void execeuteSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            // waitFor blocks the calling thread until the command ends; launchVPN calls this on
            // the UI thread.
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }

    /**
     * One instance, registered on each connect tap and unregistered by itself after answering.
     */
    private ServiceStartedReceiver serviceStartedReceiver = new ServiceStartedReceiver();
    /**
     * True while a getServers task is pending or its failure dialog is open; prevents duplicate
     * fetches.
     */
    private boolean getServersStarted = false;

    /**
     * Replies to "UsedTraffic" with a "ServiceStarted" broadcast carrying usage, DNS, kill-switch,
     * time-zone, server, redial, profile and quota settings, then unregisters so it answers once
     * per registration.
     */
    private class ServiceStartedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
            // Limits delivery to this app's own package.
            serviceStarted.setPackage(getPackageName());
            sendBroadcast(serviceStarted);
            unregisterReceiver(serviceStartedReceiver);
        }
    }

    /**
     * Receiver that marks a drop as user-caused when it gets a broadcast.
     */
    private DisconnectReceiver disconnectReceiver = new DisconnectReceiver();

    private class DisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnectedByUser = true;

        }
    }

    /**
     * Fetches the server list (once per got_servers) behind a progress dialog, then picks a
     * server: the fastest when auto-select is on, otherwise the first one the plan allows. With no
     * list it shows a dialog offering to quit, retry or log out. It always counts toward go().
     */
    private class getServers extends AsyncTask<Void, Void, Void> {
        private String result;
        private String username, password;

        getServers(String username, String password) {
            Log.e("getServers", "getServers");
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {

            // The progress dialog is dismissed in onPostExecute unless the activity is finishing.
            ICSOpenVPNApplication.showProgressDialog(mAct);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // got_servers is set after the call even if no list resulted, so a second task does
            // not fetch again until retry clears it.
            if (!got_servers) {
                result = ServerInterface.getServers(mAct, username, password);
                got_servers = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isFinishing()) ICSOpenVPNApplication.dismissProgressDialog(mAct);

            if (ICSOpenVPNApplication.getServersList() != null) {
                // Manual selection takes the first server for premium accounts, or the first
                // non-premium server for free accounts; if none matches, the field keeps its
                // previous value.
                if (!prefs.getBoolean("auto_select", true)) {
                    for (int i = 0; i < ICSOpenVPNApplication.getServersList().size(); i++) {
                        Server s = ICSOpenVPNApplication.getServersList().get(i);
                        if (ICSOpenVPNApplication.isPremium()) {
                            server = s;
                            break;
                        } else if (!ICSOpenVPNApplication.isPremium() && !s.isPremium()) {
                            server = s;
                            break;
                        }

                    }
                } else {
                    // selectFastestServer sets the application's server, which is read back here.
                    ICSOpenVPNApplication.selectFastestServer(mAct);
                    server = ICSOpenVPNApplication.getServer();
                }
                // Stores the choice app-wide and its id in preferences; a null server stores no
                // id.
                ICSOpenVPNApplication.setServer(server);
                SharedPreferences.Editor editor = prefs.edit();
                if (server != null)
                    editor.putInt("server-id", server.getId());
                editor.apply();
                // Cleared only after a list arrived; on failure it stays set until the retry
                // button clears it.
                getServersStarted = false;
            } else {
                // Not cancellable, so the user must pick quit, retry or log out.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mAct);
                alertDialog.setTitle(R.string.no_servers);
                alertDialog.setMessage(R.string.no_servers_for_your_account);
                alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    mAct.finish();
                });

                // Retry resets both fetch flags and calls initRemote, which can start a new fetch
                // through getServer when the tunnel is down.
                alertDialog.setNegativeButton(R.string.retry, (dialog, which) -> {
                    getServersStarted = false;
                    got_servers = false;
                    initRemote(level);
                });
                alertDialog.setNeutralButton(R.string.log_out, (dialog, which) -> logOut());
                alertDialog.setCancelable(false);
                if (!isFinishing()) alertDialog.create().show();

            }
            // Counts this completion whether or not a list arrived, so go() can still proceed.
            count++;
            go();
        }
    }

    /**
     * Logs in behind a progress dialog, logs out an inactive account, and draws the quota donut
     * from stored figures; it always counts toward go().
     */
    private class AttemptLogin extends AsyncTask<Void, Void, Void> {


        private String result, username, password;

        AttemptLogin(String username, String password) {

            this.username = username;
            this.password = password;


        }

        @Override
        protected void onPreExecute() {

            if (!isFinishing())
                ICSOpenVPNApplication.showProgressDialog(mAct);

        }


        @Override
        protected Void doInBackground(Void... args) {

            // Passes whether the current level is not connected as the last argument.
            result = ServerInterface.login(mAct, username, password, level == ConnectionStatus.LEVEL_NOTCONNECTED);


            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            if (!mAct.isFinishing())
                ICSOpenVPNApplication.dismissProgressDialog(mAct);
            super.onPostExecute(v);
            // An account whose stored status is "inactive" is told so and logged out, which still
            // requires the tunnel to be down.
            if (prefs.getString("status", "").equalsIgnoreCase("inactive")) {
                Toast.makeText(mAct, "Account inactive!", Toast.LENGTH_SHORT).show();
                logOut();
            }
            DonutProgress progress = (DonutProgress) findViewById(R.id.progress);
            TextView txt_used = (TextView) findViewById(R.id.txt_used_traffic);
            float quota_total = Float.parseFloat(prefs.getString("quota_total", "0"));
            // Without a stored "remaining", remaining equals the quota, so a quota of 0 shows a
            // full donut.
            float remaining = prefs.getFloat("remaining", quota_total);
            // Nothing left shows the donut full and quota over quota as used.
            if (remaining <= 0) {
                progress.setProgress(100);
                txt_used.setText(quota_total + "MB / " + quota_total + "MB");

            } else {
                // Example: 120 MB used of a 400 MB quota gives 30.00 after two-decimal rounding.
                float percent = (ICSOpenVPNApplication.used_traffic * 100) / quota_total;
                float r = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", percent));
                progress.setProgress(r);
                // A negative percentage, possible only with negative usage or quota, logs out a
                // non-premium account.
                if (!ICSOpenVPNApplication.isPremium() && r < 0)
                    logOut();
                float used = ICSOpenVPNApplication.used_traffic;
                float used_i = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", used));

                txt_used.setText(used_i + "MB / " + quota_total + "MB");

            }
            // Counts this completion toward max and tries the go() refresh.
            count++;
            go();
        }
    }

    /**
     * Last counts passed to updateByteCount, kept so a mode switch can redraw without waiting for
     * new data.
     */
    private long in;
    private long out;
    private long diffIn;
    private long diffOut;


    /**
     * Non-cancellable connecting dialog with home and destination flags, a status line and a
     * cancel button; updateDialog shows it for intermediate levels and dismisses it at connected
     * or not connected.
     */
    private class ConnectingDialog {
        private AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(mAct);
        private TextView txt_status;
        private AlertDialog dialog;

        /**
         * Inflates the layout, loads both flags from assets, wires cancel and shows the dialog at
         * full width; a missing flag asset is only logged.
         */
        void showDialog() {
            View view = getLayoutInflater().inflate(R.layout.dialog_connecting, null);
            txt_status = (TextView) view.findViewById(R.id.txt_status);
            txt_status.setText(R.string.getting_server_configurations);
            ImageView img_flag_home = (ImageView) view.findViewById(R.id.img_flag_home);
            ImageView img_flag_dest = (ImageView) view.findViewById(R.id.img_flag_dest);
            try {
                // The home flag uses the stored real country code.
                String cc = prefs.getString("real_country_code", "");

                InputStream inputStream = mAct.getAssets().open("flags_med/" + cc.toLowerCase() + ".png");
                Drawable d = Drawable.createFromStream(inputStream, null);
                inputStream.close();
                img_flag_home.setImageDrawable(d);

            } catch (Exception e) {
                Log.e("error flag", " " + e.getMessage());
            }

            try {
                // The destination flag needs a selected server; without one the lookup throws and
                // is logged.
                InputStream inputStream = mAct.getAssets().open("flags_med/" + ICSOpenVPNApplication.getServer().getCountry().toLowerCase() + ".png");
                Drawable d = Drawable.createFromStream(inputStream, null);
                inputStream.close();
                img_flag_dest.setImageDrawable(d);
            } catch (Exception e) {
                Log.e("error flag", " " + e.getMessage());
            }

            Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            // Cancel acts like the disconnect button: marks the drop manual, broadcasts it, stops
            // the VPN and resets the button to connect.
            btn_cancel.setOnClickListener(v -> {
                btn_connect.setEnabled(true);
                btn_connect.setOnClickListener(listener_disconnected);

                userDisconnected = true;
                mEditor.putBoolean("disconnected", true);
                mEditor.putBoolean("manually_disconnected", true);

                sendBroadcast(new Intent("disconnectReceiver"));
                mEditor.putBoolean("paused", false);

                mEditor.apply();
                disconnectedByUser = true;
                Log.e("stvpn", "5");
                stopVPN();
                dialog.dismiss();
            });
            // Not cancellable, so back presses and outside touches do not hide the connection
            // progress.
            alertDialogBuilder.setCancelable(false);
            dialog = alertDialogBuilder.setView(view).create();
            // Copies the dialog's window attributes, widens them to full width, and applies them
            // before show.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }

        /**
         * Writes the status text, then shows the dialog for any level other than connected or not
         * connected, or dismisses it for those two; at not connected the button returns to
         * connect.
         */
        public void updateDialog(String txt, ConnectionStatus level) {
            txt_status.setText(txt);
            // Errors from showing are logged so a status update never crashes the activity.
            if (level != ConnectionStatus.LEVEL_CONNECTED && level != ConnectionStatus.LEVEL_NOTCONNECTED) {
                try {
                    if (dialog == null)
                        showDialog();
                    dialog.show();
                } catch (Exception e) {
                    Log.e("connectingDialog error", " " + e.getMessage());
                }
            } else {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a full drop resets the button; reaching connected keeps the disconnect
                // listener set by updateState.
                if (level == ConnectionStatus.LEVEL_NOTCONNECTED)
                    btn_connect.setOnClickListener(listener_disconnected);
            }
        }

    }

    /**
     * Required by VpnStatus.StateListener; this screen ignores which profile is connected.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Tracks whether the traffic-finished receiver is registered; the click listener sets it and
     * the receiver clears it.
     */
    private boolean trafficFinishedReceiverRegistered = false;
    /**
     * Set when the free quota runs out; blocks auto-redial for free plans in updateState.
     */
    private boolean traffic_finished = false;
    private TrafficFinishedReceiver trafficFinishedReceiver = new TrafficFinishedReceiver();

    /**
     * Set after the donut has been resized once.
     */
    private boolean progressInit = false;

    /**
     * On "traffic_finished", marks the quota exhausted, blocks auto-redial, commits a remaining
     * amount of 0 and unregisters itself.
     */
    private class TrafficFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("act_connect", "traffic_finished");
            traffic_finished = true;
            // Marks the coming drop as intended so updateState does not redial.
            disconnectedByUser = true;
            mEditor.putFloat("remaining", 0);
            mEditor.commit();
            // Unregisters itself since one notice per connect attempt is enough; the next connect
            // tap registers it again.
            unregisterReceiver(trafficFinishedReceiver);
            trafficFinishedReceiverRegistered = false;
        }
    }

    /**
     * Requests the location permissions that are not yet granted, using the given request code.
     */
    private void requestPermissions(int code) {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < 23)
            return;

        String permissionsStr = Manifest.permission.ACCESS_FINE_LOCATION;
        // check permissions
        String[] permissions = new String[]{permissionsStr};
        boolean allPermissionsGranted = true;

        List<String> permissionsToAskFor = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mAct, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                permissionsToAskFor.add(permission);
            }
        }
        if (allPermissionsGranted) {
            return;
        }

        // permissions to ask summary
        String[] permsToAskForArr = new String[permissionsToAskFor.size()];
        for (int i = 0; i < permissionsToAskFor.size(); i++) {
            permsToAskForArr[i] = permissionsToAskFor.get(i);
        }
        // The result arrives in onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(mAct, permsToAskForArr, code);
    }

    /**
     * True when every listed permission is granted, and always true below API 23.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < 23)
            return true;

        String permissionsStr = Manifest.permission.ACCESS_FINE_LOCATION;

        // check permissions
        String[] permissions = {permissionsStr};
        boolean allPermissionsGranted = true;

        List<String> permissionsToAskFor = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mAct, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                permissionsToAskFor.add(permission);
            }
        }
        return allPermissionsGranted;
    }

    /**
     * Handles only code 96, sent from the startup runnable. Granted: read the network name, first
     * opening location settings if location is off. Denied: read it anyway.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Must match the code passed to requestPermissions in the startup runnable.
            case 96:
                if (checkPermissions()) {
                    if (isLocationEnabled(mAct))
                        getNetworkName();
                    else
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION);
                } else
                    getNetworkName();
                break;
        }
    }

    /**
     * Download address taken from the update response; DownloadAndInstall reads it.
     */
    private String update_url = null;
    /**
     * Set once an update download starts; stops onCreate from checking again.
     */
    private boolean update_downloaded = false;

    //check for an update and open the store page if a newer version exists
    private class GetUpdate extends AsyncTask<String, String, String> {
        /**
         * GetUpdate fetches update info and, when the server's version is higher than the
         * installed versionName, opens the app's store page and records the download address.
         */
        private Dialog updateDialog;
        private Dialog waitDialog;
        private TextView txt_progress;
        private ProgressBar progress;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Rewrites a few known host prefixes so the address uses a single https base; null passes
         * through as null.
         */
        private String normalize(String url) {
            Log.e("image", url);
            if (url == null)
                return null;

            if (url.startsWith("https://api.vendor.example"))
                url = url.replace("https://api.vendor.example", "https://vendor.example");
            if (url.startsWith("http://api.vendor.example"))
                url = url.replace("http://api.vendor.example", "https://vendor.example");

            if (url.startsWith("https://vendor.example"))
                url = url.replace("https://vendor.example", "https://vendor.example");
            if (url.startsWith("http://vendor.example"))
                url = url.replace("http://vendor.example", "https://vendor.example");
            Log.e("image", url);
            return url;

        }

        /**
         * Only the response text is stored; onPostExecute parses it on the UI thread.
         */
        @Override
        protected String doInBackground(String... params) {
            result = ServerInterface.getUpdate(mAct);
            return null;
        }

        /**
         * Any parse failure, including a versionName or version that is not a plain number, is
         * caught and only logged.
         */
        @Override
        protected void onPostExecute(String s) {
            Log.e("getUpdate", " " + result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("response")) {
                    if (jsonObject.getBoolean("response")) {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // Versions are compared as floats. Example: installed "1.4" and response
                        // "1.5" give 1.5 > 1.4, so the store page opens.
                        float version = Float.parseFloat(pInfo.versionName);
                        if (jsonObject.has("version")) {

                            float new_version = Float.parseFloat(jsonObject.getString("version"));
                            if (new_version > version) {

                                // Recorded even though this path opens the store rather than
                                // downloading.
                                update_url = normalize(jsonObject.getString("download_url"));
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixrono.vpn")));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("getUpdate PostExec", " " + e.getMessage());
            }
        }
    }

    //download update
    private class DownloadAndInstall extends AsyncTask<String, String, String> {
        /**
         * Armed by the first back press and disarmed 2 s later; a second press within that time
         * cancels the update.
         */
        boolean cancel = false;
        private Dialog updateDialog;
        private TextView txt_progress;
        private ProgressBar progress;

        /**
         * The progress dialog opens before the download starts on the background thread.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Downloads from update_url, which GetUpdate must set first.
         */
        @Override
        protected String doInBackground(String... f_url) {
            downloadAndInstall(update_url);

            return null;
        }

        /**
         * Builds a non-cancellable dialog showing 0 to 100 percent and a key listener that handles
         * the two-press cancel.
         */
        private void showProgressDialog() {
            this.updateDialog = new Dialog(mAct);
            View view = getLayoutInflater().inflate(R.layout.dialog_update, null);
            this.txt_progress = (TextView) view.findViewById(R.id.txt_progress);
            this.progress = (ProgressBar) view.findViewById(R.id.progress);
            this.progress.setProgress(0);
            this.progress.setMax(100);
            this.txt_progress.setText("0%");
            this.updateDialog.setContentView(view);
            this.updateDialog.setCancelable(false);
            // Key events other than ACTION_UP are consumed, so each back press counts once.
            this.updateDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_UP)
                    return true;
                // The first press shows a warning (mentioning the VPN will drop when connected)
                // and arms cancel; a press at an intermediate level does nothing while disarmed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // back pressed twice cancels the update
                    if (!cancel && level == ConnectionStatus.LEVEL_CONNECTED) {
                        Toast.makeText(mAct, R.string.please_wait_for_upgrade_vpn_will_disconnect, Toast.LENGTH_LONG).show();
                        cancel = true;
                        // Disarms after 2000 ms, so two presses must come within that window.
                        new Handler().postDelayed(() -> cancel = false, 2000);
                    } else if (!cancel && level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                        Toast.makeText(mAct, R.string.please_wait_for_upgrade, Toast.LENGTH_SHORT).show();
                        cancel = true;
                        new Handler().postDelayed(() -> cancel = false, 2000);
                    } else if (cancel) {

                        // A confirmed cancel stops any active tunnel, closes the dialogs and
                        // finishes the activity.
                        if (level != ConnectionStatus.LEVEL_NOTCONNECTED) {
                            stopVPN();
                        }
                        updateDialog.dismiss();
                        ICSOpenVPNApplication.forceDismissProgressDialog(mAct);
                        mAct.finish();
                    }
                    return true;
                }
                return false;
            });
            // Showing a dialog for a finishing activity would fail, so it is skipped.
            if (!isFinishing()) this.updateDialog.show();

        }

        /**
         * Downloads to <cache>/temp.apk with 10 s timeouts, publishing percent progress, then
         * stops the VPN if it is not down and opens the system installer. Errors show a toast and
         * close the dialog.
         */
        private void downloadAndInstall(String website) {
            try {
                URL url = new URL(website);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();


                // 10 * 1000 ms for both connecting and reading.
                c.setConnectTimeout(10 * 1000 /* milliseconds */);
                c.setReadTimeout(10 * 1000 /* milliseconds */);
                c.connect();
                // Used as the divisor for progress.
                int size = c.getContentLength();
                Log.e("getContentLength", " " + size);

                Environment.getExternalStorageDirectory();

                // Makes sure the cache path is a directory, replacing a writable plain file of
                // that name.
                File x = new File(getCacheDir().getAbsolutePath());
                if (!x.exists()) {
                    x.mkdirs();
                } else if (!x.isDirectory()) {
                    if (x.canWrite()) {
                        x.delete();
                        x.mkdirs();
                    }
                }

                File outputFile;
                outputFile = new File(x, "temp.apk");

                // A leftover file from an earlier attempt is deleted first.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();
                // Set once the stream opens, so later creations of this activity skip the update
                // check.
                update_downloaded = true;

                byte[] buffer = new byte[1024];
                int len1;
                long progress = 0;
                // Stops early if the activity is finishing; the file is still closed below.
                while ((len1 = is.read(buffer)) != -1 && !isFinishing()) {
                    progress += len1;

                    fos.write(buffer, 0, len1);
                    // Example: 500,000 of 2,000,000 bytes gives "25".
                    publishProgress("" + (int) ((progress * 100) / size));
                }
                fos.flush();
                fos.close();
                is.close();

                // A download ended by finishing the activity is not installed.
                if (isFinishing())
                    return;
                // The tunnel is stopped before installing, since the installer replaces this app.
                if (level != ConnectionStatus.LEVEL_NOTCONNECTED)
                    stopVPN();

                Log.e("flen", "" + outputFile.length());

                // From Android N, the APK is handed over through the FileProvider with a read
                // grant; earlier versions use a plain file URI with the package-archive type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(mAct, "com.ixrono.vpn.fileprovider", outputFile);
                    Log.e("path", apkUri.getPath());
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Uri uri = Uri.fromFile(outputFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                Log.e("end install", " ");

            } catch (Exception e) {
                Log.e("download exception", website + " " + e.getMessage());
                try {
                    // This runs on the background thread, so a Looper is prepared before the toast
                    // is made.
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    Toast.makeText(mAct, R.string.error_downloading_update, Toast.LENGTH_SHORT).show();
                    if (!isFinishing())
                        updateDialog.dismiss();
                } catch (Exception e1) {
                    Log.e("e2", " " + e1.getMessage());
                }
            }
        }

        /**
         * Receives the percent string from publishProgress and updates the label and bar on the UI
         * thread.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            int pg = Integer.parseInt(progress[0]);
            this.txt_progress.setText(String.valueOf(pg) + "%");
            this.progress.setProgress(pg);

        }
    }
}
