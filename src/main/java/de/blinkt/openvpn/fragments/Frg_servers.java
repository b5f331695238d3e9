/*
 * Splits the application's server list into a free list and a full list and binds them to two
 * RecyclerViews. The choice depends on ICSOpenVPNApplication.isPremium: premium users get every
 * server in the main list and the upgrade and free layouts are hidden. Others get the free servers
 * in the main list, while the full list is drawn once, snapshotted, blurred into an image and then
 * hidden behind an upgrade text that opens a web page. update can be called from outside but only
 * works once onViewCreated has found the views. It finishes by re-attaching a search watcher that
 * filters whichever main adapter is current.
 */
package de.blinkt.openvpn.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.activities.Act_Servers;
import de.blinkt.openvpn.adapters.Adapter_Servers;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Server;
import de.blinkt.openvpn.tools.MyLayoutManager;
import de.blinkt.openvpn.tools.PremiumLayoutManager;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

public class Frg_servers extends Fragment {

    private Adapter_Servers adapter_servers;
    private RecyclerView list_main, list_premium;
    private LinearLayout layout_free;
    private RelativeLayout layout_upgrade;
    private TextView txt_upgrade;
    private ImageView img;
    private TextWatcher searchWatcher;

    /**
     * Draws v into a new ARGB_8888 bitmap of width by height; Bitmap.createBitmap throws if either
     * is zero or less, so it needs a laid-out view. The layout call uses the view's layout params,
     * not the passed size.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }

    public Frg_servers() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_servers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list_main = (RecyclerView) view.findViewById(R.id.list_main);
        list_premium = (RecyclerView) view.findViewById(R.id.list_premium);
        layout_upgrade = (RelativeLayout) view.findViewById(R.id.layout_upgrade);
        txt_upgrade = (TextView) view.findViewById(R.id.txt_upgrade);
        layout_free = (LinearLayout) view.findViewById(R.id.layout_free);
        img = (ImageView) view.findViewById(R.id.img_b);

        // The fields above are set first, so update passes its null check here.
        update();
    }

    /**
     * Puts a watcher on the search view in place of the one that the last call added; update
     * calls it every time.
     */
    private void initSearch() {
        if (getActivity() == null) {
            return;
        }
        ((Act_Servers) getActivity()).getSearchView().removeTextChangedListener(searchWatcher);
        ((Act_Servers) getActivity()).getSearchView().addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field when text changes, so after update replaces adapter_servers the
                // filter goes to the new main adapter.
                adapter_servers.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Only the main list's adapter is notified; before the first update this does nothing.
     */
    public void notifyDataSetChanged() {
        if (adapter_servers != null) {
            adapter_servers.notifyDataSetChanged();
        }
    }

    public void update() {
        // Called before onViewCreated, update has no views yet and returns without building
        // anything.
        if (list_main == null || list_premium == null) {
            return;
        }
        list_main.setLayoutManager(new PremiumLayoutManager(getActivity()));
        list_premium.setLayoutManager(new MyLayoutManager(getActivity()));
        // Free servers go into both lists and premium ones only into data_premium, so data_premium
        // holds every server: 3 free and 2 premium give 3 and 5 entries.
        ArrayList<Server> data_free = new ArrayList<Server>();
        ArrayList<Server> data_premium = new ArrayList<Server>();
        if (ICSOpenVPNApplication.getServersList() != null) {
            Log.e("uuupdateee", " " + ICSOpenVPNApplication.getServersList().size());
            for (Server server : ICSOpenVPNApplication.getServersList()) {
                if (!server.isPremium()) {
                    data_free.add(server);
                    data_premium.add(server);
                } else data_premium.add(server);
            }
        }
        // Non-premium path: main list gets the free servers, premium list gets all of them as the
        // source for the blurred preview.
        if (!ICSOpenVPNApplication.isPremium()) {
            // setOnClickListener replaces any earlier listener, so repeated updates keep one
            // handler, which opens a web page through an ACTION_VIEW intent.
            txt_upgrade.setOnClickListener(v -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vpnprovider.example"));
                startActivity(browserIntent);

            });
            Log.e("data_free", " " + data_free.size());
            adapter_servers = new Adapter_Servers(data_free, (Act_Servers) getActivity(), false);
            list_main.setAdapter(adapter_servers);
            Log.e("data_premium", " " + data_premium.size());
            list_premium.setAdapter(new Adapter_Servers(data_premium, (Act_Servers) getActivity(), false));
            // Waits for the first layout pass so layout_upgrade has real width and height before
            // it is snapshotted.
            layout_upgrade.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes itself on the first pass so the snapshot runs once per registration;
                    // the older-named method is used at or below JELLY_BEAN.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        layout_upgrade.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        layout_upgrade.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Once a previous pass has hidden list_premium, later updates register this
                    // listener again but skip the snapshot and blur.
                    if (list_premium.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    // The snapshot includes list_premium as it is drawn inside layout_upgrade; the
                    // blurred copy goes into img and the live list is then hidden.
                    Bitmap bitmap = loadBitmapFromView(layout_upgrade, layout_upgrade.getWidth(), layout_upgrade.getHeight());
                    Blurry.with(getActivity()).sampling(20).radius(1).from(bitmap).into(img);
                    list_premium.setVisibility(View.GONE);
                }
            });
        } else {
            // Premium path: the main list shows every server and the upgrade and free sections are
            // hidden.
            adapter_servers = new Adapter_Servers(data_premium, (Act_Servers) getActivity(), false);
            list_main.setAdapter(adapter_servers);
            layout_upgrade.setVisibility(View.GONE);
            layout_free.setVisibility(View.GONE);
        }
        // Runs after adapter_servers is assigned in either branch, so the watcher never filters a
        // null adapter on this path.
        initSearch();
    }
}
