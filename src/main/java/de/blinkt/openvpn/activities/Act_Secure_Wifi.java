/*
 * Shows a settings screen with two checkboxes that mirror the boolean preferences secure_trusted
 * and secure_untrusted in the default shared preferences, both defaulting to false. Each box is
 * set from its stored value before its listener is attached, so that first setChecked writes
 * nothing back. After that, each toggle writes the new value through one shared editor and applies
 * it. The back image finishes the activity, and on API 21 and up the status bar takes the dark
 * primary colour.
 */
package de.blinkt.openvpn.activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;

public class Act_Secure_Wifi extends AppCompatActivity {
    private Act_Secure_Wifi mAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so that this factory, which wraps the AppCompat
        // delegate, is in place when the layout is inflated; a LayoutInflater accepts only one
        // factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__secure__wifi);
        mAct = this;

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        SharedPreferences.Editor mEditor = prefs.edit();

        // One variable serves both boxes; each listener holds its own preference key rather than
        // the variable, so reassigning it for the second box leaves the first listener unchanged.
        AppCompatCheckBox chk_secure;
        (chk_secure = findViewById(R.id.chk_secure_trusted)).setChecked(prefs.getBoolean("secure_trusted", false));
        chk_secure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEditor.putBoolean("secure_trusted", isChecked);
                mEditor.apply();
            }
        });
        (chk_secure = findViewById(R.id.chk_secure_untrusted)).setChecked(prefs.getBoolean("secure_untrusted", false));
        chk_secure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEditor.putBoolean("secure_untrusted", isChecked);
                mEditor.apply();
            }
        });

        setStatusBarColor();
    }

    private void setStatusBarColor() {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and setStatusBarColor exist only from API 21, and
        // translucent status is cleared first so the colour is drawn.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

}
