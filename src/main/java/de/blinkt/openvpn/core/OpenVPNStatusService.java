package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Keeps the passwords that the user gave for a profile, by profile UUID and password type, until
 * OpenVPNService reads them.
 */
public class OpenVPNStatusService extends Service {
    public static final int TYPE_AUTH = 3;

    private static final HashMap<String, String> passwords = new HashMap<>();

    private final IServiceStatus.Stub mBinder = new IServiceStatus.Stub() {
        @Override
        public void setCachedPassword(String uuid, int type, String password) {
            synchronized (passwords) {
                passwords.put(uuid + ":" + type, password);
            }
        }
    };

    static String getCachedPassword(String uuid, int type) {
        synchronized (passwords) {
            return passwords.get(uuid + ":" + type);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
