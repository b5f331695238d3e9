/*
 * Downloads an OpenVPN configuration on a background thread into the app cache directory as
 * config.ovpn. doInBackground runs downloadConfig, which asks getSelectedConfig for the URL and
 * then streams the HTTP GET response into the file. getSelectedConfig reads the current server
 * from ICSOpenVPNApplication.getServer(), and writes its country code, name and IP to the default
 * shared preferences before choosing one of its configs. The task returns true only when the whole
 * response was copied. A null URL, or any exception along the way, returns false.
 */
package de.blinkt.openvpn.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadConfig extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;

    protected DownloadConfig(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean downloaded = downloadConfig();
        // This log line runs for both outcomes; the returned flag is what tells success from
        // failure.
        Log.e("config file", "downloaded");
        return downloaded;
    }

    private boolean downloadConfig() {
        try {
            String site = getSelectedConfig();
            // Null means a preferred protocol name was set but no config of the server carries
            // that name.
            if (site==null) {
                Log.e("server_url","null");
                return false;
            }
            Log.e("downl", site);
            URL url = new URL(site);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            // mkdirs is harmless when the cache directory already exists.
            File dir = new File(mContext.getCacheDir().getAbsolutePath());
            dir.mkdirs();
            File configFile = new File(dir, "config.ovpn");
            // Any earlier config.ovpn is removed before the new download is written.
            if (configFile.exists()) {
                configFile.delete();
            }
            FileOutputStream fileOutput = new FileOutputStream(configFile);
            InputStream inputStream = urlConnection.getInputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int bufferLength;

            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.flush();
            fileOutput.close();
            inputStream.close();
            return true;
        } catch (Exception e) {
            Log.e("er download", " " + e.getMessage());
            return false;
        }
    }

    /**
     * Picks the URL in a fixed order: the first config when protocol_settings is true; otherwise
     * the per-server "port-<id>" name, then "default_protocol". If both are empty it takes the
     * first config, else the config whose name matches case-insensitively. For example, with no
     * port-7 entry, default_protocol "UDP" and configs named "tcp" and "udp", the "udp" config is
     * returned. An empty config list throws here, and the caller turns that into false.
     */
    private String getSelectedConfig() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // These preferences are written on every call, before any config is chosen.
        editor.putString("virtual_country_code", ICSOpenVPNApplication.getServer().getCountry());
        editor.putString("virtual_country_name", ICSOpenVPNApplication.getServer().getShortName());
        editor.putString("virtual_country_ip", ICSOpenVPNApplication.getServer().getIp());
        editor.apply();

        if (prefs.getBoolean("protocol_settings", false))
            return ICSOpenVPNApplication.getServer().getConfigs().get(0).getConfig();

        String default_protocol = prefs.getString("port-" + ICSOpenVPNApplication.getServer().getId(), "");
        if (default_protocol.isEmpty())
            default_protocol = prefs.getString("default_protocol", "");

        if (default_protocol.isEmpty())
            return ICSOpenVPNApplication.getServer().getConfigs().get(0).getConfig();
        else {
            for (Config config : ICSOpenVPNApplication.getServer().getConfigs()) {
                if (config.getName().equalsIgnoreCase(default_protocol))
                    return config.getConfig();
            }
        }
        return null;
    }

}
