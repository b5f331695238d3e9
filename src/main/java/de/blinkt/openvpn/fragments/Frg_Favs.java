/*
 * Shows the servers from the application's server list whose isFav flag is set, or a "no
 * favourites" text when there are none. Each call of onCreateView, onResume and refreshFavs runs
 * getFavs, toggles the text and the RecyclerView, and puts a new Adapter_Servers holding that list
 * on the RecyclerView. update is a public alias for refreshFavs.
 */
package de.blinkt.openvpn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.activities.Act_Servers;
import de.blinkt.openvpn.adapters.Adapter_Servers;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Server;

import java.util.ArrayList;

public class Frg_Favs extends Fragment {

    private RecyclerView list_favs;
    private TextView txt_no_favs;
    private Adapter_Servers adapter;
    private View view;

    public Frg_Favs() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.frg__favs, container, false);
        list_favs = (RecyclerView) view.findViewById(R.id.list_favs);
        txt_no_favs = (TextView) view.findViewById(R.id.txt_no_favs);
        ArrayList<Server> favs = getFavs();
        // A missing server list makes getFavs return an empty list, so it lands here as well and
        // shows the text.
        if (favs.size() == 0) {
            txt_no_favs.setVisibility(View.VISIBLE);
            list_favs.setVisibility(View.GONE);
        } else {
            // This branch leaves both visibilities as the layout sets them; onResume, which the
            // framework runs after the view is created, sets them explicitly and swaps in an
            // adapter built with false.
            list_favs.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new Adapter_Servers(favs, (Act_Servers) getActivity(), true);
            list_favs.setAdapter(adapter);
        }
        return view;
    }


    /**
     * Builds a new list in the shared list's order, e.g. five servers with the second and fourth
     * marked fav give a two-item list; null yields an empty list rather than null.
     */
    private ArrayList<Server> getFavs() {
        ArrayList<Server> data = new ArrayList<Server>();
        if (ICSOpenVPNApplication.getServersList() != null) {
            for (Server server : ICSOpenVPNApplication.getServersList()) {
                if (server.isFav()) {
                    data.add(server);
                }
            }
        }
        return data;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e("on resume", "called");
        ArrayList<Server> favs = getFavs();
        // The views are looked up in onCreateView, so this skips all work if that has not run.
        if (txt_no_favs != null) {
            if (favs.size() == 0) {
                txt_no_favs.setVisibility(View.VISIBLE);
                list_favs.setVisibility(View.GONE);
            } else {
                txt_no_favs.setVisibility(View.GONE);
                list_favs.setVisibility(View.VISIBLE);
                list_favs.setLayoutManager(new LinearLayoutManager(getContext()));
                // getFavs reads the live isFav flags, so rebuilding on each resume shows changes
                // made while the fragment was paused.
                adapter = new Adapter_Servers(favs, (Act_Servers) getActivity(), false);
                list_favs.setAdapter(adapter);
            }
        }
    }

    public void refreshFavs() {
        // Before onCreateView there is nothing to refresh; view is assigned in the same call as
        // list_favs, so it is non-null past this check.
        if (list_favs == null) {
            return;
        }
        ArrayList<Server> favs = getFavs();
        if (txt_no_favs == null) {
            txt_no_favs = (TextView) view.findViewById(R.id.txt_no_favs);
        }
        if (favs.size() == 0) {
            txt_no_favs.setVisibility(View.VISIBLE);
            list_favs.setVisibility(View.GONE);
        } else {
            txt_no_favs.setVisibility(View.GONE);
            list_favs.setVisibility(View.VISIBLE);
            list_favs.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new Adapter_Servers(favs, (Act_Servers) getActivity(), false);
            list_favs.setAdapter(adapter);
        }
    }
    /**
     * Delegates to refreshFavs with the same early return.
     */
    public void update() {
        refreshFavs();
    }

}
