/*
 * Fills a country spinner, drawing the closed view and each drop-down row the same way: the
 * country name next to a flag image read from the app's "flags/" assets folder.
 */
package de.blinkt.openvpn.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.models.Country;

import java.io.InputStream;
import java.util.ArrayList;

public class Adapter_Countries extends ArrayAdapter<Country> {

    private Activity mAct;
    private ArrayList<Country> data;

    public Adapter_Countries(Activity context, ArrayList<Country> objects) {
        super(context, R.layout.item_spinner_countries, R.id.txt, objects);
        this.mAct = context;
        this.data = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused.
        View row = mAct.getLayoutInflater().inflate(R.layout.item_spinner_countries, parent, false);

        TextView txt = (TextView) row.findViewById(R.id.txt);
        ImageView img = (ImageView) row.findViewById(R.id.img);

        // The name is set before the asset is opened, so a missing or unreadable flag still leaves
        // the name shown. The exception is only logged, and the row comes back without an image.
        try {
            txt.setText(data.get(position).getName());
            InputStream inputStream = mAct.getAssets().open("flags/" + data.get(position).getFlagName());
            Drawable d = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            img.setImageDrawable(d);
        } catch (Exception e) {
            Log.e("error assets", " " + e.getMessage());
        }

        return row;
    }
}
