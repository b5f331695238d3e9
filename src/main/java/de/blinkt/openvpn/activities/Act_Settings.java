/*
 * Binds the settings screen to default SharedPreferences. Eleven switches and the two DNS fields
 * each read their value when the screen opens and write it back on every change through one shared
 * editor. Buttons open the protocol, split tunnelling and secure Wi-Fi screens.
 * initTimezoneServers manages the servers whose time zone is applied, stored as one string of ids
 * each ending in ";;". Turning secure_wifi on also schedules SecureWifiService's alarm.
 */
package de.blinkt.openvpn.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.SecureWifiService;
import de.blinkt.openvpn.adapters.Adapter_Servers_Spinner;
import de.blinkt.openvpn.adapters.Adapter_Servers_Timezone;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Server;

import java.util.ArrayList;

/**
 * The user's settings, each stored in default SharedPreferences under the key its readers use.
 */
public class Act_Settings extends AppCompatActivity {
    /**
     * The activity itself, kept so lambdas and anonymous listeners can pass it as a Context.
     */
    private Act_Settings mAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mAct = this;

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        // One editor shared by every listener; each change is applied at once, so writes from
        // different widgets are not batched together.
        SharedPreferences.Editor mEditor = prefs.edit();

        // Each switch's id is the name of the preference it stores. auto_update and time_zone_all
        // are on until turned off, as their readers take them.
        int[] switches = {R.id.auto_connect, R.id.auto_redial, R.id.auto_update, R.id.notification,
                R.id.kill_switch, R.id.dns_leak, R.id.protocol_settings, R.id.split_tunneling,
                R.id.secure_wifi, R.id.time_zone, R.id.time_zone_all};
        for (int id : switches) {
            // getResourceEntryName turns R.id.dns_leak into "dns_leak", so renaming a view id in
            // the layout also renames the preference it stores.
            String key = getResources().getResourceEntryName(id);
            SwitchCompat sw = findViewById(id);
            sw.setChecked(prefs.getBoolean(key, id == R.id.auto_update || id == R.id.time_zone_all));
            sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mEditor.putBoolean(key, isChecked);
                mEditor.apply();
                // Only turning secure_wifi on schedules the alarm; turning it off only stores
                // false.
                if (id == R.id.secure_wifi && isChecked)
                    SecureWifiService.setAlarm(mAct);
            });
        }

        // The DNS fields use the same id-as-key rule, giving the keys dns1 and dns2, both empty
        // when never set.
        for (int id : new int[]{R.id.dns1, R.id.dns2}) {
            String key = getResources().getResourceEntryName(id);
            EditText et_dns = findViewById(id);
            et_dns.setText(prefs.getString(key, ""));
            et_dns.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Saved on every keystroke and trimmed, so leading and trailing spaces are
                    // never stored.
                    mEditor.putString(key, s.toString().trim());
                    mEditor.apply();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        findViewById(R.id.txt_protocol).setOnClickListener(v -> startActivity(new Intent(mAct, Act_Protocol_Settings.class)));
        findViewById(R.id.txt_split_tunneling).setOnClickListener(v -> startActivity(new Intent(mAct, Act_Split_Tunneling.class)));
        findViewById(R.id.txt_secure_wifi).setOnClickListener(v -> startActivity(new Intent(mAct, Act_Secure_Wifi.class)));

        initTimezoneServers(prefs, mEditor);

        setStatusBarColor();
    }

    /**
     * The servers whose time zone is taken are stored as ids each followed by ";;", the format
     * that Adapter_Servers_Timezone removes them from on a long press.
     */
    private void initTimezoneServers(SharedPreferences prefs, SharedPreferences.Editor mEditor) {
        // A missing server list gives an empty spinner and no selected servers instead of a
        // failure.
        ArrayList<Server> servers = ICSOpenVPNApplication.getServersList() != null ? ICSOpenVPNApplication.getServersList() : new ArrayList<>();
        ArrayList<Server> selected = new ArrayList<>();
        String ids = prefs.getString("selected_timezone_servers", "");
        for (Server server : servers) {
            // Matching either at the start or between ";;" markers avoids partial hits: with ids
            // "12;;3;;", server 3 matches through ";;3;;", while server 2 matches neither form.
            if (ids.startsWith(server.getId() + ";;") || ids.contains(";;" + server.getId() + ";;"))
                selected.add(server);
        }
        Spinner sp_servers = findViewById(R.id.sp_timezone_servers);
        sp_servers.setAdapter(new Adapter_Servers_Spinner(mAct, servers));

        Adapter_Servers_Timezone adapter = new Adapter_Servers_Timezone(mAct, selected);
        RecyclerView list = findViewById(R.id.list_timezone_servers);
        list.setLayoutManager(new LinearLayoutManager(mAct));
        list.setAdapter(adapter);

        findViewById(R.id.btn_add_timezone_server).setOnClickListener(v -> {
            Server server = (Server) sp_servers.getSelectedItem();
            // Nothing is added when the spinner is empty or the server is already in the selected
            // list.
            if (server == null || selected.contains(server))
                return;
            // Appends to the value read fresh from prefs rather than to ids read at start, so
            // earlier additions in the same visit are kept: "12;;" plus server 3 becomes
            // "12;;3;;".
            mEditor.putString("selected_timezone_servers", prefs.getString("selected_timezone_servers", "") + server.getId() + ";;");
            mEditor.apply();
            adapter.addData(server);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Tints the status bar on API 21 and later, where setStatusBarColor exists; older versions
     * keep the theme colour.
     */
    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
