/*
 * Looks up the device's real IP and country code for Act_Connect in the background, with the
 * application progress dialog shown while it runs. Afterwards it copies ICSOpenVPNApplication's
 * stored IP and location code into Act_Connect's preferences under the real_country keys. It then
 * calls Act_Connect to redraw the real location and the flag.
 */
package de.blinkt.openvpn.activities;

import android.os.AsyncTask;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.serverinterface.ServerInterface;

class CountryCodeTask extends AsyncTask<Void,Void,Void> {
    final Act_Connect connect;
    CountryCodeTask(Act_Connect connect) {
        super();
        this.connect=connect;
    }
    @Override
    protected void onPreExecute() {
        ICSOpenVPNApplication.showProgressDialog(connect.mAct);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // No value is returned here; onPostExecute reads what the lookup left in
        // ICSOpenVPNApplication instead.
        ServerInterface.getCountryCode(connect.mAct);
        return null;
    }

    @Override
    protected void onPostExecute(Void input) {
        ICSOpenVPNApplication.dismissProgressDialog(connect.mAct);
        connect.mEditor.putString("real_country_ip", ICSOpenVPNApplication.getMyIP());
        connect.mEditor.putString("real_country_code", ICSOpenVPNApplication.location_code);
        connect.mEditor.apply();
        connect.initRealLocation();
        // Reading back right after apply() sees the new value, because apply() updates the
        // in-memory preferences immediately.
        String real_country_code=connect.prefs.getString("real_country_code","");
        connect.showFlag(real_country_code);

    }
}
