/*
 * Shows the icons of apps chosen for split tunneling, each with a remove button. Removing edits
 * the same "selected_apps" preference string used by the app list, where each package name ends
 * with ";;". It then asks the activity to refresh both the selected list and the main list for
 * that package.
 */
package de.blinkt.openvpn.adapters;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.activities.Act_Split_Tunneling;

import java.util.ArrayList;

public class Adapter_Selected_Apps extends RecyclerView.Adapter<Adapter_Selected_Apps.VH> {

    private Act_Split_Tunneling mAct;
    private ArrayList<ApplicationInfo> data;
    private SharedPreferences prefs;
    private SharedPreferences.Editor mEditor;
    private String selected_apps;

    public Adapter_Selected_Apps(Act_Split_Tunneling mAct, ArrayList<ApplicationInfo> data) {
        this.mAct = mAct;
        this.data = data;

        prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        mEditor = prefs.edit();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(mAct.getLayoutInflater().inflate(R.layout.item_selected_app, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final ApplicationInfo item = data.get(position);

        holder.app_icon.setImageDrawable(item.loadIcon(mAct.getPackageManager()));

        // Read at bind time and shared by all rows, so a click works on the value from the latest
        // bind or removal.
        selected_apps = prefs.getString("selected_apps", "");

        holder.txt_remove.setOnClickListener(view -> {
            // A middle or last entry collapses to one separator ("com.a;;com.b;;" becomes
            // "com.a;;"). A first entry loses its name and separator ("com.a;;com.b;;" becomes
            // "com.b;;").
            if (selected_apps.contains(";;" + item.packageName + ";;")) {
                selected_apps = selected_apps.replace(";;" + item.packageName + ";;", ";;");
                mEditor.putString("selected_apps", selected_apps);
                // commit writes synchronously, so the activity's refresh on the next lines reads
                // the updated preference.
                mEditor.commit();
            } else if (selected_apps.startsWith(item.packageName + ";;")) {
                selected_apps = selected_apps.replaceFirst(item.packageName + ";;", "");
                mEditor.putString("selected_apps", selected_apps);
                mEditor.commit();
            }

            // Both refreshes run even when the package was not found in the string.
            mAct.updateSelectedAppsList();
            mAct.updateMainList(item.packageName);
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class VH extends RecyclerView.ViewHolder {

        ImageView app_icon;
        TextView txt_remove;

        public VH(View itemView) {
            super(itemView);
            app_icon = (ImageView) itemView.findViewById(R.id.app_icon);
            txt_remove = (TextView) itemView.findViewById(R.id.txt_remove);
        }
    }
}
