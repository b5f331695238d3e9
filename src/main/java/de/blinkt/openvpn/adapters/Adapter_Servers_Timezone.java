/*
 * Shows the servers chosen for the time zone view as flag and name rows, and removes one on a long
 * press. Removal drops the server's id from the ";;"-terminated "selected_timezone_servers"
 * preference string and from the list, then redraws. Servers appended with addData only appear
 * after the caller notifies the adapter.
 */
package de.blinkt.openvpn.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.models.Server;

import java.io.InputStream;
import java.util.ArrayList;

public class Adapter_Servers_Timezone extends RecyclerView.Adapter<Adapter_Servers_Timezone.VH> {

    private ArrayList<Server> data;
    private Activity mAct;

    public Adapter_Servers_Timezone(Activity mAct, ArrayList<Server> data) {
        this.mAct = mAct;
        this.data = data;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(mAct.getLayoutInflater().inflate(R.layout.item_spinner_countries, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

        final Server temp = data.get(position);

        holder.txt.setText(temp.getShortName());

        try {
            // The flag lookup failure is only logged, so the reused holder keeps its earlier
            // image.
            InputStream inputStream = mAct.getAssets().open("flags_med/" + temp.getCountry().toLowerCase() + ".png");
            Drawable d = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            holder.img.setImageDrawable(d);

        } catch (Exception e) {
            Log.e("error img", " " + e.getMessage());
        }

        holder.itemView.setOnLongClickListener(v -> {

            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(mAct);

            SharedPreferences.Editor editor = sp.edit();
            String selected_servers = sp.getString("selected_timezone_servers", "");
            // An id at the start has no ";;" before it, so it is stripped on its own; later ids
            // are matched as ";;id;;" and collapsed to ";;". With "4;;9;;", removing 4 leaves
            // "9;;" and removing 9 leaves "4;;". An id that is absent leaves the string unchanged.
            if (selected_servers.startsWith(temp.getId() + ";;")) {
                selected_servers = selected_servers.replaceFirst(temp.getId() + ";;", "");
            } else {
                selected_servers = selected_servers.replaceFirst(";;" + temp.getId() + ";;", ";;");
            }
            editor.putString("selected_timezone_servers", selected_servers);
            editor.apply();
            // The row is removed at the position captured when this holder was bound.
            data.remove(position);
            notifyDataSetChanged();
            // Returning false leaves the long press unconsumed, so a click listener on the same
            // view can still fire.
            return false;
        });
    }

    @Override
    public int getItemCount() {

        if (data == null) return 0;

        return data.size();
    }

    /**
     * Appends to the shared list without notifying the adapter.
     */
    public void addData(Server flag) {
        data.add(flag);
    }

    class VH extends RecyclerView.ViewHolder {

        ImageView img;
        TextView txt;

        public VH(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
            txt = (TextView) itemView.findViewById(R.id.txt);
        }
    }

}
