/*
 * Fetches a server response body as a string through Apache HttpClient. One readUrl overload POSTs
 * URL-encoded form pairs, and the other sends a GET carrying an app-version User-Agent header.
 * Both overloads use the same integer resource for the connect and read timeouts, pass the
 * response body to convertInputStreamToString, and shut the client down after reading it. A
 * failure ends in a null result, so callers must check for null instead of catching exceptions.
 */
package de.blinkt.openvpn.webservice;

import android.content.Context;
import android.util.Log;

import com.ixrono.vpn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class WebService {

    public static String readUrl(String url, ArrayList<NameValuePair> nameValuePairs, Context context) {
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, context.getResources().getInteger(R.integer.serverConnectionTimeout));
            HttpConnectionParams.setSoTimeout(httpParameters,context.getResources().getInteger(R.integer.serverConnectionTimeout));
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(url);
            // A null list sends a POST with no body.
            if(nameValuePairs!=null){
                // Pairs are encoded as UTF-8 form data, so a value like "a b" is sent as "a+b".
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            }
            HttpResponse response = httpClient.execute(httppost);
            Log.e("readUrl", url);
            // The status code is not checked, so an error page's body comes back as ordinary text.
            String ret = convertInputStreamToString(response.getEntity().getContent());
            httpClient.getConnectionManager().shutdown();
            return ret;
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it must be caught first; it
            // is printed and then falls through to the null at the end.
            e.printStackTrace();

        } catch (IOException e) {
            return null;
        }
		return null;
    }

    public static String readUrl(String url, Context context) {

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, context.getResources().getInteger(R.integer.serverConnectionTimeout));
            HttpConnectionParams.setSoTimeout(httpParameters,context.getResources().getInteger(R.integer.serverConnectionTimeout));
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(url);
            // The system agent and "app_version: " are joined with no separator. If the package
            // lookup fails, the generic catch returns null.
            httpGet.setHeader("User-Agent",System.getProperty("http.agent") + "app_version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);


            HttpResponse response = httpClient.execute(httpGet);
            Log.e("url", url);
            String ret = convertInputStreamToString(response.getEntity().getContent());
            httpClient.getConnectionManager().shutdown();
            return ret;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {

            return null;
        }
        return null;
    }

    /**
     * readLine strips line breaks, so the lines are joined with no separator. A read error returns
     * null and drops any text already read.
     */
    private static String convertInputStreamToString(InputStream inputStream) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
                sb.append(line);
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
