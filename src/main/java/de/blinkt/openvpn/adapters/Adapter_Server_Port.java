/*
 * Shows one server's connection configs as rows. Each row gets a UDP, TCP or auto badge based on
 * the config name, and a green or red circle for whether the config is open. Tapping the circle of
 * an open config saves that config's name in default shared preferences, moves the selected flag
 * to that config alone and redraws the list. The preference key depends on the host activity: a
 * global key on the protocol settings screen, otherwise a key tied to the server id.
 */
package de.blinkt.openvpn.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.activities.Act_Protocol_Settings;
import de.blinkt.openvpn.models.Config;
import de.blinkt.openvpn.models.Server;

import java.util.ArrayList;

public class Adapter_Server_Port extends RecyclerView.Adapter<Adapter_Server_Port.VH> {

    /**
     * The config list is read from the server at construction, and selection flags are set
     * directly on its elements.
     */
    private ArrayList<Config> data;
    private Activity mAct;
    private Server server;

    public Adapter_Server_Port(Server server, Activity mAct) {
        this.server = server;
        data = server.getConfigs();
        this.mAct = mAct;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(mAct.getLayoutInflater().inflate(R.layout.item_server_port, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

        Config config = data.get(position);

        holder.txt_name.setText(config.getName());

        // The name check ignores case and UDP is tested first, so a name like "TCP-UDP 443" gets
        // the yellow UDP badge. A null name falls through to the green auto badge.
        if (config.getName() != null &&
                config.getName().toLowerCase().contains("udp")) {
            holder.txt_protocol.setText(R.string.udp);
            holder.txt_protocol.setBackgroundResource(R.drawable.bg_yellow_circle);
        } else if (config.getName() != null && config.getName().toLowerCase().contains("tcp")) {
            holder.txt_protocol.setText(R.string.tcp);
            holder.txt_protocol.setBackgroundResource(R.drawable.bg_purple_circle);
        } else {
            holder.txt_protocol.setText(R.string.auto);
            holder.txt_protocol.setBackgroundResource(R.drawable.bg_green_circle);
        }

        // The circle colour shows whether the config is open and the check image on top shows
        // selection. Both are set on every bind because holders are reused and may still show
        // another row's state.
        if (config.isOpen()) {
            holder.img_selected.setBackgroundResource(R.drawable.bg_green_circle);
        } else {
            holder.img_selected.setBackgroundResource(R.drawable.bg_red_circle);
        }

        if (config.isSelected()) {
            holder.img_selected.setImageResource(R.drawable.ic_check_white_24dp);
        } else {
            holder.img_selected.setImageDrawable(null);
        }

        holder.img_selected.setOnClickListener(view -> {

            // A closed config cannot be selected, and nothing is saved for it.
            if (!config.isOpen()) {
                Toast.makeText(mAct, R.string.port_not_open, Toast.LENGTH_SHORT).show();
                return;
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mAct).edit();
            // On the protocol settings screen the choice is global under "default_protocol".
            // Elsewhere it is stored per server, so server id 7 writes "port-7".
            if (mAct instanceof Act_Protocol_Settings) {
                editor.putString("default_protocol", config.getName());
                editor.apply();
            } else {
                editor.putString("port-" + server.getId(), config.getName());
                editor.apply();
            }

            // Every flag is cleared before this one is set, so only one config in the list ends up
            // selected. notifyDataSetChanged rebinds all rows so the old check disappears.
            for (Config configTmp : data) {
                configTmp.setSelected(false);
            }

            config.setSelected(true);
            notifyDataSetChanged();
        });

    }

    private int getPort(String portString) {
        portString = portString.replaceAll("\\D+", "");
        try {
            return Integer.parseInt(portString);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        // A null config list from the server shows as an empty list.
        if (data == null) return 0;

        return data.size();
    }

    /**
     * Holds the badge, name and selection views of one item_server_port row so they are looked up
     * once per holder.
     */
    class VH extends RecyclerView.ViewHolder {

        TextView txt_protocol, txt_name;
        ImageView img_selected;

        VH(View view) {
            super(view);
            txt_protocol = (TextView) view.findViewById(R.id.txt_protocol);
            txt_name = (TextView) view.findViewById(R.id.txt_name);
            img_selected = (ImageView) view.findViewById(R.id.img_selected);
        }
    }
}
