/*
 * Shows one server's details and lets the user test it and pick it; the server is looked up by the
 * integer id passed in the launching intent's server extra. onCreate loads the logo with Picasso
 * and the flag from assets, shows the stored ping, then probes each TCP config's port in the
 * background and feeds the results to the port list adapter. The speed-test dialog chains two
 * AsyncTasks: a ping that stores its time on the shared Server object, then a timed download that
 * posts progress back to the UI thread. Connecting records the server in the application and in
 * preferences, then finishes.
 */
package de.blinkt.openvpn.activities;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;
import com.rey.material.app.Dialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.blinkt.openvpn.adapters.Adapter_Server_Port;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.models.Config;
import de.blinkt.openvpn.models.Server;
import de.blinkt.openvpn.tools.Network;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Locale;

public class Act_Server_Details extends AppCompatActivity {

    /**
     * Shared with the background tasks: the ping task writes its ping time on this object and
     * updatePing reads it back.
     */
    Server server;
    private Act_Server_Details mAct;
    /**
     * Kept in a field so the runnable can post itself again; each run moves the ping bar one step.
     */
    Runnable ping_runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__server__details);
        mAct = this;

        // When the intent has no extras, -1 is passed; getServer returns null when no server in
        // the list has the id.
        server = getServer(getIntent().getExtras() != null ? getIntent().getExtras().getInt("server") : -1);

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        ImageView img_logo = findViewById(R.id.img_toolbar);

        // The image URL goes through normalize, so a known host prefix is rewritten before Picasso
        // loads it.
        String url = normalize(server.getImage());
        Log.e("server image", " " + url);
        Picasso.get()
                .load(url)
                .into(img_logo, new Callback() {
                    @Override
                    public void onSuccess() {
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("error", "image not loaded");
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        img_logo.setImageResource(R.drawable.img_los);
                    }
                });

        ((TextView) findViewById(R.id.txt_location)).setText(server.getShortName());

        ImageView img = findViewById(R.id.img_flag);
        // The flag is read from assets as flags_med/ plus the lower-cased country plus .png, so
        // country DE opens flags_med/de.png. Any failure, including a missing file, is only logged
        // and leaves the view unchanged.
        try {
            img.setImageDrawable(Drawable.createFromStream(getAssets()
                    .open("flags_med/" + server.getCountry().toLowerCase() + ".png"), null));
        } catch (Exception e) {
            Log.e("error img", " " + e.getMessage());
        }

        ((TextView) findViewById(R.id.txt_ip)).setText(server.getIp());

        // Shows the ping time already stored on the server before any new test runs.
        updatePing();

        findViewById(R.id.txt_speed_test).setOnClickListener(v -> {
            Dialog dialog = new Dialog(mAct);
            View view = getLayoutInflater().inflate(R.layout.dialog_speed_test, null);
            ProgressBar progress_ping = view.findViewById(R.id.progress_ping), progress_download = view.findViewById(R.id.progress_download),
                    progress_upload = view.findViewById(R.id.progress_upload);
            TextView txt_ping_time = view.findViewById(R.id.txt_ping), txt_download_speed = view.findViewById(R.id.txt_download),
                    txt_upload_speed = view.findViewById(R.id.txt_upload);
            com.rey.material.widget.Button btn_start;
            btn_start = view.findViewById(R.id.btn_start);
            // Starting changes the button text, makes it pulse and swaps in an empty listener, so
            // the test runs at most once per dialog.
            btn_start.setOnClickListener(v1 -> {
                btn_start.setText(R.string.ip_progress);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
                btn_start.startAnimation(animation);
                btn_start.setOnClickListener(v12 -> {
                });
                progress_ping.setIndeterminate(true);
                // A one-element array lets the background method hand the ping output back out of
                // the anonymous class.
                final String[] result = new String[1];
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        result[0] = Network.ping(server.getIp());
                        Log.e("ping " + server.getIp(), " " + result[0]);
                        SystemClock.sleep(2 * 1000);

                        // The ping time is the text after time= up to the next space, truncated to
                        // an int, so time=23.4 ms stores 23. Output without time= stores
                        // Integer.MAX_VALUE, which both updatePing and the dialog read as timed
                        // out.
                        String[] parts = result[0].split("time=");
                        if (parts.length > 1) {
                            parts = parts[1].split(" ");
                            server.setPing_time((int) Float.parseFloat(parts[0]));
                        } else {
                            server.setPing_time(Integer.MAX_VALUE);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // This bar is animated on its own, in 100 steps of 20 ms, about two
                        // seconds. After that the result is appended to the dialog label and the
                        // activity's ping text is refreshed.
                        progress_ping.setIndeterminate(false);
                        progress_ping.setMax(100);
                        progress_ping.setProgress(0);
                        ping_runnable = () -> {
                            if (progress_ping.getProgress() < 100) {
                                progress_ping.setProgress(progress_ping.getProgress() + 1);
                                new Handler().postDelayed(ping_runnable, 20);
                            } else {
                                if (server.getPing_time() == Integer.MAX_VALUE) {
                                    txt_ping_time.setText(txt_ping_time.getText() + ": " + getString(R.string.request_timed_out));
                                } else {
                                    txt_ping_time.setText(txt_ping_time.getText() + ": " + server.getPing_time() + " ms");
                                }
                                updatePing();
                            }
                        };
                        new Handler().postDelayed(ping_runnable, 20);
                        // The download test starts together with the ping bar animation, not after
                        // it.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Runs on the background thread; downloadSpeedTest posts its own
                                // UI updates through runOnUiThread.
                                downloadSpeedTest(server.getSpeed_test_url(), progress_download, progress_upload, txt_download_speed, txt_upload_speed);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Also shown when downloadSpeedTest caught an exception and
                                // returned early, because it never rethrows.
                                btn_start.setText(getString(R.string.completed));
                            }
                        }.execute();
                    }
                }.execute();
            });
            dialog.setContentView(view);
            dialog.show();
        });

        RecyclerView list_servers = findViewById(R.id.list_servers);
        list_servers.setLayoutManager(new LinearLayoutManager(mAct));

        // 3000 is the connect timeout in milliseconds for each probed port.
        isPortOpen(server.getIp(), 3000, list_servers);

        FloatingActionButton fab_connect = findViewById(R.id.fab_connect);

        // While a VPN is connected the button only shows the plugged icon and gets no click
        // listener.
        if (VpnStatus.isVPNConnected()) {
            fab_connect.setImageResource(R.drawable.ic_plugged);
        } else {

            fab_connect.setImageResource(R.drawable.ic_unplugged);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
            SharedPreferences.Editor mEditor = prefs.edit();

            // A missing value reads as Float.MIN_VALUE, the smallest positive float, so it does
            // not count as an exhausted trial in the check below.
            float remaining = prefs.getFloat("remaining", Float.MIN_VALUE);

            // Non-premium users with remaining at or below zero get a grey button that only shows
            // a toast.
            if (!ICSOpenVPNApplication.isPremium() && remaining <= 0) {
                fab_connect.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                fab_connect.setOnClickListener(v -> Toast.makeText(mAct, R.string.your_trial_is_finished, Toast.LENGTH_SHORT).show());
            } else {
                fab_connect.setOnClickListener(view -> {
                    // The connect flag makes Act_Servers finish in its onResume, so after a choice
                    // both screens close; the chosen id is also stored as server-id.
                    mEditor.putBoolean("connect", true);
                    mEditor.apply();
                    ICSOpenVPNApplication.setServer(server);
                    mEditor.putInt("server-id", server.getId());
                    mEditor.apply();
                    finish();
                });
            }
        }

        setStatusBarColor();
    }

    /**
     * Strips every non-digit and parses the rest, so tcp-443 gives 443. Digits anywhere in the
     * name are joined, so a2-tcp-443 gives 2443, and a name with no digits fails to parse and
     * gives -1.
     */
    private int getPort(String name) {
        int port;
        try {
            port = Integer.parseInt(name.replaceAll("\\D+", ""));
        } catch (Exception e) {
            port = -1;
        }
        return port;
    }

    /**
     * For each config whose name contains tcp, ignoring case, it tries a plain TCP connect to ip
     * and the port from the name within timeout ms, and marks the config open or closed. A config
     * whose name yields no port is marked open, and a non-TCP config is left as it is. A progress
     * dialog covers the scan, and the adapter is built only after all probes end, so it sees the
     * final flags.
     */
    private void isPortOpen(String ip, final int timeout, RecyclerView list_servers) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                ICSOpenVPNApplication.showProgressDialog(mAct);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for (Config config : server.getConfigs()) {
                    if (config.getName() != null && config.getName().toLowerCase().contains("tcp")) {
                        int port = getPort(config.getName());
                        Log.e("port", " " + port);
                        if (port != -1) {
                            // A completed connect sets 1, and any caught exception sets 0.
                            final int[] res = {-1};
                            try {
                                Socket sock = new Socket();
                                SocketAddress socketAddress = new InetSocketAddress(ip, port);
                                sock.connect(socketAddress, timeout);
                                sock.close();
                                res[0] = 1;
                            } catch (ConnectException e) {
                                e.printStackTrace();
                                res[0] = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                                res[0] = 0;
                            }
                            while (res[0] == -1) {
                                SystemClock.sleep(100);
                            }
                            config.setOpen(res[0] == 1);
                        } else {
                            config.setOpen(true);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (!mAct.isFinishing())
                    ICSOpenVPNApplication.dismissProgressDialog(mAct);
                list_servers.setAdapter(new Adapter_Server_Port(server, mAct));
            }
        }.execute();
    }

    /**
     * Integer.MAX_VALUE marks a failed ping and shows the timed-out string; any other value is
     * shown as, for example, 23 ms.
     */
    final void updatePing() {
        TextView txt_ping_time = findViewById(R.id.txt_ping_time);
        if (server.getPing_time() != Integer.MAX_VALUE) {
            txt_ping_time.setText(String.format(Locale.ENGLISH, "%s ms", server.getPing_time()));
        } else {
            txt_ping_time.setText(R.string.request_timed_out);
        }
    }

    /**
     * Replaces one fixed host prefix, in its https or http form, with a fixed plain-http host;
     * null and any other URL are returned unchanged.
     */
    private String normalize(final String url) {
        if (url == null)
            return null;
        if (url.startsWith("https://api.service.example"))
            return url.replace("https://api.service.example", "http://203.0.113.10");

        if (url.startsWith("http://api.service.example"))
            return url.replace("http://api.service.example", "http://203.0.113.10");

        return url;
    }

    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Called from an AsyncTask background thread, since Android refuses network I/O on the UI
     * thread. It saves the response to a cache file named after the last path segment, deleting
     * any earlier copy. Every exception is caught and logged, so the caller always returns
     * normally.
     */
    final void downloadSpeedTest(String path, final ProgressBar progress_download, final ProgressBar progress_upload, final TextView txt_download, final TextView txt_upload) {
        try {
            path = normalize(path);
            Log.e("url", path + " ");
            URL url = new URL(path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();
            // getContentLength gives -1 when the length is unknown; in that case only the 10 s
            // limit can end the loop with a reported speed.
            final long size = urlConnection.getContentLength();

            File cacheDir = new File(getCacheDir().getAbsolutePath());
            cacheDir.mkdirs();
            String filename = path.substring(path.lastIndexOf("/") + 1);
            final File file = new File(cacheDir, filename);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fileOutput = new FileOutputStream(file);

            InputStream inputStream = urlConnection.getInputStream();

            int totalSize = 0;

            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            long initial_time = System.currentTimeMillis();

            while ((bufferLength = inputStream.read(buffer)) != -1) {
                totalSize += bufferLength;
                fileOutput.write(buffer, 0, bufferLength);
                // Elapsed ms / 100 gives the bar position, which reaches 100 at the 10 s limit.
                long diff_time = System.currentTimeMillis() - initial_time;

                // If the stream ends before either condition holds, no speed is reported and the
                // bars keep their last posted position.
                if (diff_time >= 1000 * 10 || totalSize == size) {
                    // Copied into a final local because the lambda cannot capture the changing
                    // totalSize.
                    final int finalTotalSize = totalSize;
                    runOnUiThread(() -> {
                        float secs = diff_time / 1000f;
                        // The byte count is formatted into a number, a space and a unit. Arabic or
                        // Persian digits and the Arabic decimal separator are turned into ASCII,
                        // then the number is divided by the elapsed seconds and the unit is kept,
                        // so 5.00 MB over 4 s shows 1.25 MB/s. The upload label gets that figure
                        // divided by 8.
                        String speed = persianToDecimal(OpenVPNService.humanReadableByteCount(finalTotalSize, false, getResources()));
                        if (speed.contains("\u066b")) {
                            speed = speed.replace("\u066b", ".");
                        }
                        float downloadSpeed = Float.parseFloat(speed.split(" ")[0].toLowerCase(Locale.ENGLISH)) / secs;
                        txt_download.setText(String.format(Locale.ENGLISH, "%s: %.2f %s/s", txt_download.getText(), downloadSpeed, speed.split(" ")[1]));
                        txt_upload.setText(String.format(Locale.ENGLISH, "%s: %.2f %s/s", txt_upload.getText(), downloadSpeed / 8.0f, speed.split(" ")[1]));
                        progress_download.setProgress(100);
                        progress_upload.setProgress(100);
                        Log.e("download", "compel");
                    });
                    // Leaving here skips any unread bytes; the streams are still flushed and
                    // closed below.
                    break;
                }

                // One progress post per buffer read of up to 1024 bytes.
                runOnUiThread(() -> {
                    int progress = (int) (diff_time / 100);
                    progress_download.setProgress(progress);
                    progress_upload.setProgress(progress);
                });
            }

            fileOutput.flush();

            // closing streams
            fileOutput.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            Log.e("FNF Exc", " " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e("protocol", " " + e.getMessage());
        } catch (MalformedURLException e) {
            Log.e("malformedurl", " " + e.getMessage());
        } catch (IOException e) {
            Log.e("io exc", " " + e.getMessage());
        } catch (Exception e) {
            Log.e("error", " " + e.getMessage());
        }
    }

    /**
     * Linear search by id over the application's server list; returns the first match, or null.
     */
    private Server getServer(int id) {
        for (Server server : ICSOpenVPNApplication.getServersList()) {
            if (server.getId() == id)
                return server;
        }
        return null;
    }

    /**
     * Subtracts 1584 from Arabic-Indic digit codes 1632 to 1641 and 1728 from Persian digit codes
     * 1776 to 1785, which lands both ranges on the ASCII digit codes 48 to 57. For example, 1637
     * becomes 53, the digit 5. All other characters are copied unchanged.
     */
    private static String persianToDecimal(String p_strPersian) {
        char[] chrPersianNumbers = new char[p_strPersian.length()];

        for (int i = 0; i < p_strPersian.length(); i++) {
            int ord = p_strPersian.charAt(i);

            if (ord >= 1632 && ord <= 1641)// for arabic numbers
                ord = ord - 1584;
            else if (ord >= 1776 && ord <= 1785)// for persian numbers
                ord = ord - 1728;

            char chr = (char) ord;

            chrPersianNumbers[i] = chr;
        }

        return new String(chrPersianNumbers);
    }

}
