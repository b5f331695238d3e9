/*
 * Shows the configs of the server held by ICSOpenVPNApplication in a vertical list and leaves the
 * choice to Adapter_Server_Port. When there is no current server, or it has no configs, the list
 * gets no adapter and stays empty. On API 21 and later the status bar is tinted colorPrimaryDark.
 */
package de.blinkt.openvpn.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.adapters.Adapter_Server_Port;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Server;

/**
 * Lists the current server's configs; the one picked becomes the default_protocol that
 * DownloadConfig downloads.
 */
public class Act_Protocol_Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is set before super.onCreate because a LayoutInflater accepts only
        // one factory, so icon attributes in the layout get rendered.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__protocol__settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        RecyclerView list_configs = findViewById(R.id.list_configs);
        list_configs.setLayoutManager(new LinearLayoutManager(this));
        Server server = ICSOpenVPNApplication.getServer();
        if (server != null && server.getConfigs() != null)
            list_configs.setAdapter(new Adapter_Server_Port(server, this));

        // setStatusBarColor exists from API 21; the translucent flag is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added so the colour takes effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
