/*
 * Lists every installed application sorted by label, filters it by the search field, and shows the
 * stored selection as a horizontal row. updateSelectedAppsList rebuilds that row from the
 * "selected_apps" preference, and updateMainList redraws the full list. Both read apps and prefs,
 * so they work only after onCreate has set them. The apps_are_disallowed switch writes straight
 * into default SharedPreferences.
 */
package de.blinkt.openvpn.activities;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.adapters.Adapter_Apps;
import de.blinkt.openvpn.adapters.Adapter_Selected_Apps;

import java.util.ArrayList;

/**
 * Chooses the apps for split tunnelling ("selected_apps", package names each followed by ";;")
 * and whether they are the only ones in the tunnel or the ones left out of it.
 */
public class Act_Split_Tunneling extends AppCompatActivity {
    /**
     * Installed applications in label order, the source for both lists, so a stored package name
     * that is no longer installed is never shown.
     */
    private ArrayList<ApplicationInfo> apps;
    private Adapter_Apps adapter_apps;
    private RecyclerView list_selected_apps;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__split__tunneling);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        apps = new ArrayList<>(getPackageManager().getInstalledApplications(0));
        // Sorts case-insensitively by visible label, e.g. "maps" before "Notes"; loadLabel runs
        // again on every comparison.
        apps.sort((a, b) -> a.loadLabel(getPackageManager()).toString().compareToIgnoreCase(b.loadLabel(getPackageManager()).toString()));

        RecyclerView list_apps = findViewById(R.id.list_apps);
        list_apps.setLayoutManager(new LinearLayoutManager(this));
        adapter_apps = new Adapter_Apps(this, apps);
        list_apps.setAdapter(adapter_apps);

        list_selected_apps = findViewById(R.id.list_selected_apps);
        list_selected_apps.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Needs apps and prefs set first, since it filters apps by the stored selection.
        updateSelectedAppsList();

        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the list through the adapter's Filter.
                adapter_apps.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        SwitchCompat sw_disallowed = findViewById(R.id.apps_are_disallowed);
        // Off by default when never set.
        sw_disallowed.setChecked(prefs.getBoolean("apps_are_disallowed", false));
        sw_disallowed.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean("apps_are_disallowed", isChecked).apply());

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Rebuilds the row of selected apps from the stored selection.
     */
    public void updateSelectedAppsList() {
        String selected_apps = prefs.getString("selected_apps", "");
        ArrayList<ApplicationInfo> selected = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            // Same ";;" boundary match as the time zone list: in "com.a.b;;com.c;;", com.c matches
            // through ";;com.c;;" but com.a does not.
            if (selected_apps.startsWith(app.packageName + ";;") || selected_apps.contains(";;" + app.packageName + ";;"))
                selected.add(app);
        }
        // A new adapter each time, so the row matches the current preference value.
        list_selected_apps.setAdapter(new Adapter_Selected_Apps(this, selected));
    }

    /**
     * Redraws the app list so that the row of packageName shows its new state.
     */
    public void updateMainList(String packageName) {
        // The whole list is redrawn; packageName does not pick out a row.
        adapter_apps.notifyDataSetChanged();
    }
}
