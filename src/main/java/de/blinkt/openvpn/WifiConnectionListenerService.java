/*
 * Runs GcmNetworkManager tasks selected by tag. The one-off task looks up the connected Wi-Fi SSID
 * among the scan results and logs its security type from the capabilities string, then asks to be
 * rescheduled. The periodic task only logs and succeeds, and any other tag fails.
 */
package de.blinkt.openvpn;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.List;

public class WifiConnectionListenerService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        Log.e("WifiConnectionListener", "onRunTask");
        switch (taskParams.getTag()) {
            case "TAG_TASK_ONEOFF_LOG":
                Log.e("WifiConnectionListener", "TAG_TASK_ONEOFF_LOG");
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                List<ScanResult> scanResults = wifiManager.getScanResults();
                String ssid = wifiManager.getConnectionInfo().getSSID();
                // Strips the surrounding quotes WifiManager puts around UTF-8 SSIDs, for example
                // "\"Home\"" becomes Home. A value shorter than two characters would throw.
                ssid = ssid.substring(1, ssid.length() - 1);
                Log.e("WifiConnectionListener", "" + ssid );
                if (scanResults != null) {
                    for (ScanResult result : scanResults) {
                        if (ssid.equals(result.SSID)) {
                            String capabilities = result.capabilities;
                            Log.d("tag", result.SSID + " capabilities : " + capabilities);
                            // WPA2 is tested before WPA because any string containing "WPA2" also
                            // contains "WPA".
                            if (capabilities.contains("WPA2")) {
                                Log.e("ssid", "WPA2");
                            } else if (capabilities.contains("WPA")) {
                                Log.e("ssid", "WPA");
                            } else if (capabilities.contains("WEP")) {
                                Log.e("ssid", "WEP");
                            } else {
                                Log.e("ssid", "open");
                            }
                        }
                    }
                }

                // RESULT_RESCHEDULE asks GcmNetworkManager to run this one-off task again.
                return GcmNetworkManager.RESULT_RESCHEDULE;
            case "TAG_TASK_PERIODIC_LOG":
                Log.e("WifiConnectionListener", "TAG_TASK_PERIODIC_LOG");
                return GcmNetworkManager.RESULT_SUCCESS;
        }


        return GcmNetworkManager.RESULT_FAILURE;

    }

    /**
     * Logs the capabilities string of one scan result.
     */
    static void getSecurity(ScanResult scanResult) {
        Log.e("sec", scanResult.capabilities);
        if (scanResult.capabilities.contains("WEP")) {

        } else if (scanResult.capabilities.contains("PSK")) {

        } else if (scanResult.capabilities.contains("EAP")) {

        }

    }
}
