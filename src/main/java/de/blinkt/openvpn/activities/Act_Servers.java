/*
 * Hosts the server picker: a view pager with an all-servers fragment and a favourites fragment, a
 * search field exposed through getSearchView, and an auto-select switch stored as auto_select,
 * true by default. The activity listens to VPN state so that updateState keeps connected at 0 or
 * 1; while it is 1, any change to the switch is undone. A change made while not connected is
 * stored, fastest-server selection reruns, and the server list refreshes. On resume the screen
 * finishes if the connect preference is set; otherwise both fragments update.
 */
package de.blinkt.openvpn.activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.adapters.Adapter_Servers_Pager;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.Frg_Favs;
import de.blinkt.openvpn.fragments.Frg_servers;

import java.util.ArrayList;

public class Act_Servers extends AppCompatActivity implements VpnStatus.StateListener {

    private Act_Servers mAct;
    private EditText searchView;
    private Frg_servers frg_servers;
    private Frg_Favs frg_favs;
    /**
     * Stays -1 until the first state callback, so the switch can be changed before any state
     * arrives.
     */
    private int connected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__servers);
        mAct = this;

        VpnStatus.addStateListener(this);

        ViewPager view_pager = findViewById(R.id.viewpager);
        SmartTabLayout view_pager_tab = findViewById(R.id.viewpagertab);

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        searchView = findViewById(R.id.et_search);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        SharedPreferences.Editor mEditor = prefs.edit();

        SwitchCompat sw_auto = findViewById(R.id.sw_auto);
        sw_auto.setChecked(prefs.getBoolean("auto_select", true));
        sw_auto.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (connected == 1) {
                sw_auto.setChecked(!isChecked);
            } else {
                mEditor.putBoolean("auto_select", isChecked);
                mEditor.apply();
                // apply updates the in-memory preferences at once, so the selection already sees
                // the new auto_select value.
                ICSOpenVPNApplication.selectFastestServer(mAct);
                frg_servers.notifyDataSetChanged();
            }
        });

        ArrayList<Fragment> fragments = new ArrayList<>();

        frg_servers = new Frg_servers();
        frg_favs = new Frg_Favs();
        fragments.add(frg_servers);
        fragments.add(frg_favs);

        Adapter_Servers_Pager adapter_servers_pager = new Adapter_Servers_Pager(fragments, mAct, getSupportFragmentManager());

        view_pager.setAdapter(adapter_servers_pager);
        view_pager_tab.setViewPager(view_pager);

        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On every page change the server list is refreshed, and the favourites fragment's
                // onResume is called directly to reload it.
                frg_servers.notifyDataSetChanged();
                frg_favs.onResume();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setStatusBarColor();
    }

    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added again here because onPause removes it.
        VpnStatus.addStateListener(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        // Set by the details screen's connect button; this only reads the flag and does not clear
        // it.
        if (prefs.getBoolean("connect", false)) {
            finish();
        }
        // Null checks keep a resume before the fragments exist from failing.
        if (frg_servers != null) {
            frg_servers.update();
        }
        if (frg_favs != null) {
            frg_favs.update();
        }
    }

    public EditText getSearchView() {
        return searchView;
    }

    public void refreshFavs() {
        frg_favs.refreshFavs();
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        // Every level other than LEVEL_NOTCONNECTED counts as connected.
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            connected = 0;
        } else {
            connected = 1;
        }
    }

    public int getConnected() {
        return connected;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removal is wrapped so that any failure is only logged and onPause still completes.
        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception e) {
            Log.e("Act_Servers removeStateListener Error", " " + e.getMessage());
        }
    }
}
