/*
 * Refreshes the remote-location IP label on Act_Connect. The label first shows a "fetching" text,
 * then ServerInterface.getCountryCode runs in the background, and finally the label shows the IP
 * that ICSOpenVPNApplication holds. Unlike CountryCodeTask, this task shows no progress dialog and
 * leaves the real_country keys untouched.
 */
package de.blinkt.openvpn.activities;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.serverinterface.ServerInterface;

class FetchIpTask extends AsyncTask<Void,Void,Void> {
    final Act_Connect connect;

    FetchIpTask(Act_Connect connect) {
        super();
        this.connect=connect;
    }

    @Override
    protected void onPreExecute() {
        TextView location_ip = (TextView) connect.findViewById(R.id.location_ip_remote);
        location_ip.setText(R.string.fetching_ip);
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.e("fetch ip","called");
        ServerInterface.getCountryCode(connect.mAct);
        return null;
    }

    @Override
    protected void onPostExecute(Void input) {
        String myIP = ICSOpenVPNApplication.getMyIP();
        if (myIP!=null) {
            // Only a fetched IP is saved, under "new_ip"; the fallback below is displayed but not
            // stored.
            connect.mEditor.putString("new_ip",myIP);
            connect.mEditor.apply();
        }
        else {
            // Without a fetched IP, the stored virtual_country_ip is shown, or an empty string if
            // that key was never saved.
            myIP = connect.prefs.getString("virtual_country_ip", "");
        }
        TextView location_ip = (TextView) connect.findViewById(R.id.location_ip_remote);
        location_ip.setText(myIP);
    }
}
