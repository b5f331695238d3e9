package de.blinkt.openvpn.webconnection;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request off the main thread and returns the response body as the task result, or
 * null when it fails on every server path; params are only passed on to the retry.
 */
public class WebHttpConnection extends AsyncTask<String, String, String> {

    private URL url = null;
    private Uri.Builder builder = null;
    private String urlConnect;
    private String base_url;
    private int tries = 0;

    public WebHttpConnection(String urlConnect, Uri.Builder builder) {

        try {
            this.urlConnect = urlConnect;
            // A null builder is ignored, and then no request body is written.
            if (builder != null) {
                this.builder = builder;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Log.e("uconn", this.urlConnect);
            // Relative paths are resolved against the current server path
            if (this.urlConnect.startsWith("http://")) {
                this.base_url = "";
                url = new URL(this.urlConnect);
            } else {
                this.base_url = ICSOpenVPNApplication.getServerPath();
                url = new URL(ICSOpenVPNApplication.getServerPath() + this.urlConnect);
            }

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);// milliseconds
            conn.setConnectTimeout(3000);// milliseconds
            conn.setRequestProperty("User-agent",
                    System.getProperty("http.agent") + "app_version: " + ICSOpenVPNApplication.getContext().getPackageManager().getPackageInfo(
                            ICSOpenVPNApplication.getContext().getPackageName(), 0).versionName);
            // Requests built from the server path use POST, full URLs use GET.
            if(!this.base_url.isEmpty()){
                conn.setRequestMethod("POST");
            }else{
                conn.setRequestMethod("GET");
            }

            // setDoInput and setDoOutput method depict handling of both send
            // and receive
            conn.setDoInput(true);
            // The builder's encoded query is sent as a UTF-8 body, so its parameters never appear
            // in the URL.
            if (builder != null) {
                conn.setDoOutput(true);
                // Parameters are sent as the request body
                String query = builder.build().getEncodedQuery();

                // Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }

            // Writing the body already opens the connection, and a second connect() call is then
            // ignored.
            conn.connect();

            // Read data sent from server
            InputStream input = conn.getInputStream();
            String ret = convertInputStreamToString(input);
            conn.disconnect();

            Log.e("result " + url.getPath(), " " + ret);
            return ret;

        } catch (Exception e1) {
            // On failure refresh the server path and try again
            Log.e("httpConnection error: " + this.base_url + this.urlConnect, " " + e1.getMessage());
            // Any exception refreshes the server path and repeats the whole request with the same
            // params, once for each server path; after that the result is null.
            ICSOpenVPNApplication.fetchActiveServerPath();
            if (++tries < ICSOpenVPNApplication.getContext().getResources().getStringArray(R.array.server_paths).length)
                return doInBackground(params);
            return null;
        }

    }

    /**
     * readLine() drops line breaks, so a multi-line body comes back joined with no separators. A
     * read error returns null and drops what was already read.
     */
    static String convertInputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null)
                sb.append(line);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();

    }

}
