/*
 * Shows installed apps in a searchable list with one checkbox each, and stores the checked ones as
 * a single preference string under "selected_apps" in which each package name is followed by ";;".
 * Binding reads that string to set the checkbox. The checkbox listener adds or removes the
 * package, then asks the split tunneling activity to refresh its selected-apps list. Searching
 * goes through the inner filter, which rebuilds filteredData from the full list, so each search
 * starts again from every app.
 */
package de.blinkt.openvpn.adapters;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.activities.Act_Split_Tunneling;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

//adapter for showing installed apps
public class Adapter_Apps extends RecyclerView.Adapter<Adapter_Apps.VH> implements Filterable {

    /**
     * data is the full list and is not changed here; filteredData is what the RecyclerView shows,
     * and it starts as a copy of data.
     */
    private ArrayList<ApplicationInfo> data, filteredData;
    private Act_Split_Tunneling mAct;
    private SharedPreferences prefs;
    private SharedPreferences.Editor mEditor;
    /**
     * One copy of the preference string shared by all rows. It is reloaded on every bind and
     * updated by whichever checkbox listener fires, so it holds the value from the latest bind or
     * change.
     */
    private String selected_apps;

    private ItemFilter mFilter = new ItemFilter();

    public Adapter_Apps(Act_Split_Tunneling mAct, ArrayList<ApplicationInfo> data) {
        Log.e("called", "once");
        this.mAct = mAct;
        this.data = data;

        filteredData = new ArrayList<>();
        filteredData.addAll(data);

        prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        mEditor = prefs.edit();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(mAct.getLayoutInflater().inflate(R.layout.allowed_application_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final ApplicationInfo item = filteredData.get(position);

        selected_apps = prefs.getString("selected_apps", "");

        holder.txt_title.setText(mAct.getPackageManager().getApplicationLabel(item).toString());
        holder.img_icon.setImageDrawable(item.loadIcon(mAct.getPackageManager()));

        // An entry counts as selected when it sits between separators or is first. With
        // "com.a;;com.b;;", com.a matches by startsWith and com.b by ";;com.b;;". A name inside a
        // longer one, such as com.b in "xcom.b;;", matches neither form.
        boolean selected = selected_apps.contains(";;" + item.packageName + ";;")
                || selected_apps.startsWith(item.packageName + ";;");

        holder.chk_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked again because the string may have changed since this row was bound.
                boolean selected = selected_apps.contains(";;" + item.packageName + ";;")
                        || selected_apps.startsWith(item.packageName + ";;");

                if (isChecked) {
                    // Already stored, so nothing is written and the activity is not refreshed.
                    if (selected)
                        return;

                    // Appending keeps a separator after every name, so "com.a;;" becomes
                    // "com.a;;com.b;;".
                    selected_apps += item.packageName + ";;";

                    mEditor.putString("selected_apps", selected_apps);
                    mEditor.apply();

                } else {
                    if (!selected)
                        return;

                    // A middle or last entry is cut out and one separator is left in its place, so
                    // "com.a;;com.b;;" becomes "com.a;;".
                    if (selected_apps.contains(";;" + item.packageName + ";;")) {
                        selected_apps = selected_apps.replace(";;" + item.packageName + ";;", ";;");

                        mEditor.putString("selected_apps", selected_apps);
                        mEditor.apply();

                    } else if (selected_apps.startsWith(item.packageName + ";;")) {
                        // The first entry has no separator before it, so only its name and
                        // trailing separator are dropped: "com.a;;com.b;;" becomes "com.b;;".
                        selected_apps = selected_apps.replaceFirst(item.packageName + ";;", "");

                        mEditor.putString("selected_apps", selected_apps);
                        mEditor.apply();
                    }
                }

                mAct.updateSelectedAppsList();
            }
        });

        // This item's listener is attached before the state is set, so a recycled holder does not
        // run the previous item's listener. If this call fires the new listener, the early returns
        // find the state already stored and write nothing.
        holder.chk_selected.setChecked(selected);
    }

    @Override
    public int getItemCount() {
        if (filteredData == null)
            return 0;

        return filteredData.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {

        /**
         * Runs on a worker thread, as Filter does. It matches the app label case-insensitively in
         * the default locale and uses the package name when the label is empty, so "cam" keeps an
         * app labelled "Camera".
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraints) {
            String filterString = constraints.toString().toLowerCase(Locale.getDefault());
            FilterResults results = new FilterResults();
            final int count = data.size();
            final Vector<ApplicationInfo> nlist = new Vector<>(count);
            ApplicationInfo app;

            for (int i = 0; i < count; i++) {
                app = data.get(i);
                CharSequence label = app.loadLabel(mAct.getPackageManager());
                if (TextUtils.isEmpty(label))
                    label = app.packageName;

                if (label instanceof String) {
                    if (((String) label).toLowerCase(Locale.getDefault()).contains(filterString))
                        nlist.add(app);
                } else {
                    if (label.toString().toLowerCase(Locale.getDefault()).contains(filterString))
                        nlist.add(app);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            Log.e("list count", results.count + " of " + count);

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.e("data size", data.size() + "");
            // Runs on the UI thread. It replaces the contents of filteredData in place, so the
            // adapter keeps the same list object.
            Vector<ApplicationInfo> list = (Vector<ApplicationInfo>) results.values;
            filteredData.clear();
            filteredData.addAll(list);
            notifyDataSetChanged();
        }
    }

    class VH extends RecyclerView.ViewHolder {

        TextView txt_title;
        ImageView img_icon;
        AppCompatCheckBox chk_selected;

        public VH(View itemView) {
            super(itemView);
            txt_title = (TextView) itemView.findViewById(R.id.app_name);
            img_icon = (ImageView) itemView.findViewById(R.id.app_icon);
            chk_selected = (AppCompatCheckBox) itemView.findViewById(R.id.app_selected);
        }
    }
}
