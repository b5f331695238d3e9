/*
 * Lists servers with flag, short name, ping and a favourite star, and narrows the rows with a
 * case-insensitive name search. Taps check the "auto_select" preference (true when unset) and the
 * activity's connected state, and refuse to connect, favourite or open details while either is
 * active. Connecting stores the server in the application object and its id as "server-id" in
 * default preferences, then finishes the activity. Favouriting edits a ";;"-terminated id string
 * under "fav_servers" and asks the activity to refresh its favourites.
 */
package de.blinkt.openvpn.adapters;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.activities.Act_Server_Details;
import de.blinkt.openvpn.activities.Act_Servers;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class Adapter_Servers extends RecyclerView.Adapter<Adapter_Servers.VH> implements Filterable {

    private Act_Servers mAct;
    private ArrayList<Server> data;
    /**
     * Holds the visible rows. It starts as a copy of data and is replaced by each filter result,
     * and binding positions index into this list rather than data.
     */
    private ArrayList<Server> filteredData;
    /**
     * True when the list shows favourites only, in which case un-starring a server also removes
     * its row.
     */
    private boolean isFavsServer;
    private ItemFilter mFilter = new ItemFilter();

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public Adapter_Servers(ArrayList<Server> data, Act_Servers mAct, boolean isFavsServer) {
        this.data = data;
        this.mAct = mAct;
        this.filteredData = new ArrayList<>();
        this.filteredData.addAll(data);
        this.isFavsServer = isFavsServer;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(mAct.getLayoutInflater().inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {

        final Server server = filteredData.get(position);

        final SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(mAct);

        holder.txt_name.setText(server.getShortName());

        // Only these two names, compared ignoring case, show the P2P label and check icon. Other
        // rows hide them with INVISIBLE, which keeps their layout space.
        if (server.getShortName().equalsIgnoreCase("Netherlands") ||
                server.getShortName().equalsIgnoreCase("Switzerland")) {
            holder.txt_p2p.setVisibility(View.VISIBLE);
            holder.img_check.setVisibility(View.VISIBLE);
            holder.img_check.setImageDrawable(new IconicsDrawable(mAct, GoogleMaterial.Icon.gmd_check).color(Color.parseColor("#4a4a4a")).sizeDp(20));
        } else {
            holder.txt_p2p.setVisibility(View.INVISIBLE);
            holder.img_check.setVisibility(View.INVISIBLE);
        }


        // A ping of 42 shows as "42 ms".
        holder.txt_ping_time.setText(server.getPing_time() + " ms");


        holder.txt_details.setOnClickListener(v2 -> {

            // Details are blocked while auto select is on, silently, and while connected, with a
            // toast.
            if (sp.getBoolean("auto_select", true)) {
                return;
            }

            if (mAct.getConnected() == 1) {
                Toast.makeText(mAct, R.string.VPN_connected, Toast.LENGTH_SHORT).show();
                return;
            }

            goToDetails(server.getId());
        });

        // The details label is greyed to show it is inactive under auto select. It is set on each
        // bind so it follows the current preference.
        if (sp.getBoolean("auto_select", true)) {
            holder.txt_details.setTextColor(Color.GRAY);
        } else {
            holder.txt_details.setTextColor(mAct.getResources().getColor(R.color.light_blue));
        }

        holder.txt_name.setOnClickListener(v2 -> {
            goToConnect(sp, server);
        });

        try {
            // The flag asset name is the lower-cased country value, so "DE" loads
            // flags_med/de.png. A missing asset or null country is only logged, and the holder
            // keeps whatever image it had before.
            InputStream inputStream = mAct.getAssets().open("flags_med/" + server.getCountry().toLowerCase() + ".png");
            Drawable d = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            holder.img_flag.setImageDrawable(d);

        } catch (Exception e) {
            Log.e("error img", " " + e.getMessage());
        }

        // Tapping the flag while connected does nothing and shows no toast. Otherwise it acts like
        // tapping the name.
        holder.img_flag.setOnClickListener(view -> {
            if (mAct.getConnected() == 1) {
                return;
            }
            goToConnect(sp, server);
        });


        if (server.isFav()) {
            holder.img_fav.setImageDrawable(new IconicsDrawable(mAct, GoogleMaterial.Icon.gmd_star)
                    .sizeDp(20).
                            color(mAct.getResources().getColor(R.color.colorPrimary)));
        } else {
            holder.img_fav.setImageDrawable(new IconicsDrawable(mAct, GoogleMaterial.Icon.gmd_star_border)
                    .sizeDp(20).
                            color(Color.GRAY));
        }

        holder.img_fav.setOnClickListener(view -> {

            if (sp.getBoolean("auto_select", true)) {
                return;
            }

            if (mAct.getConnected() == 1) {
                Toast.makeText(mAct, R.string.VPN_connected, Toast.LENGTH_SHORT).show();
                return;
            }

            SharedPreferences.Editor editor = sp.edit();
            // "fav_servers" holds ids each followed by ";;", for example "3;;12;;". An id at the
            // start has no ";;" before it, so it is handled separately. Removing 3 gives "12;;",
            // and removing 12 collapses ";;12;;" to ";;", giving "3;;".
            String temp = sp.getString("fav_servers", "");
            if (server.isFav()) {

                if (temp.startsWith(server.getId() + ";;")) {
                    temp = temp.replaceFirst(server.getId() + ";;", "");
                } else if (temp.contains(";;" + server.getId() + ";;")) {
                    temp = temp.replace(";;" + server.getId() + ";;", ";;");
                }

            } else {
                temp += server.getId() + ";;";
            }
            editor.putString("fav_servers", temp);
            editor.apply();

            // The in-memory flag flips only after the string is rewritten, because the branch
            // above depends on the old state.
            server.setFav(!server.isFav());

            // On the favourites list, an un-starred server is removed from the visible rows at the
            // position captured when the row was bound.
            if (isFavsServer && !server.isFav()) {
                filteredData.remove(position);
            }

            notifyDataSetChanged();
            mAct.refreshFavs();
        });


    }

    /**
     * Applies the same two guards as the other handlers, but both report by toast. On success the
     * server is set on the application object and its id saved as "server-id" before the activity
     * finishes.
     */
    private void goToConnect(SharedPreferences sp, Server server) {

        if (sp.getBoolean("auto_select", true)) {
            Toast.makeText(mAct, R.string.auto_select_enabled, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mAct.getConnected() == 1) {
            Toast.makeText(mAct, R.string.VPN_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        ICSOpenVPNApplication.setServer(server);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("server-id", server.getId());
        edit.apply();
        mAct.finish();
    }


    @Override
    public int getItemCount() {
        if (filteredData == null) return 0;

        return filteredData.size();
    }

    class VH extends RecyclerView.ViewHolder {

        private ImageView img_flag, img_fav, img_check;
        private TextView txt_p2p, txt_name, txt_ping_time, txt_details;

        VH(View view) {
            super(view);
            img_flag = (ImageView) view.findViewById(R.id.img);
            img_fav = (ImageView) view.findViewById(R.id.img_fav);
            img_check = (ImageView) view.findViewById(R.id.img_check);
            txt_p2p = (TextView) view.findViewById(R.id.txt_p2p);
            txt_name = (TextView) view.findViewById(R.id.txt_server_name);
            txt_ping_time = (TextView) view.findViewById(R.id.txt_ping);
            txt_details = (TextView) view.findViewById(R.id.txt_details);
        }
    }

    /**
     * Opens the details screen, passing the server id as the int extra "server".
     */
    private void goToDetails(int server) {
        Intent intent = new Intent(mAct, Act_Server_Details.class);
        intent.putExtra("server", server);
        mAct.startActivity(intent);
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The query and each name are both lower-cased with the default locale, so "neth"
            // matches "Netherlands". An empty query keeps every server, and a null name never
            // matches.
            String filterString = constraint.toString().toLowerCase(Locale.getDefault());
            FilterResults results = new FilterResults();

            final int count = data.size();
            // Matching always scans data, the full list, so a wider query can bring back servers
            // that an earlier query hid. This method runs on the filter's worker thread.
            final Vector<Server> nlist = new Vector<>(count);

            Server server;

            for (int i = 0; i < count; i++) {
                server = data.get(i);

                String name = server.getShortName();

                if (name != null && name.toLowerCase(Locale.getDefault()).contains(filterString)) {
                    nlist.add(server);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and refills the visible list in place with the matches,
            // leaving data untouched.
            Vector<Server> temp = (Vector<Server>) results.values;
            filteredData.clear();
            filteredData.addAll(temp);
            notifyDataSetChanged();
        }
    }

}
