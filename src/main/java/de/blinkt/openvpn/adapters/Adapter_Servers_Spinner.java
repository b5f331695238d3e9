/*
 * Adapts servers for a spinner, showing each as a flag image plus its short name. The same custom
 * row layout is used for the closed spinner and for its drop-down.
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

import de.blinkt.openvpn.models.Server;

import java.io.InputStream;
import java.util.ArrayList;

public class Adapter_Servers_Spinner extends ArrayAdapter<Server> {

    private ArrayList<Server> data;
    private Activity mAct;

    public Adapter_Servers_Spinner(Activity mAct, ArrayList<Server> data) {
        super(mAct, R.layout.item_spinner_countries, R.id.txt, data);
        this.mAct = mAct;
        this.data = data;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);

    }

    /**
     * Inflates a new row on every call and ignores convertView, so a row never carries content
     * from another position. If the country is null or its flag asset is missing, the error is
     * logged and the row keeps its name but shows no flag.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {

        View view = mAct.getLayoutInflater().inflate(R.layout.item_spinner_countries, parent, false);
        TextView txt = (TextView) view.findViewById(R.id.txt);
        ImageView img = (ImageView) view.findViewById(R.id.img);

        try {

            Server temp = data.get(position);

            txt.setText(temp.getShortName());

            // Country "FR" loads flags_med/fr.png.
            InputStream inputStream = mAct.getAssets().open("flags_med/" + temp.getCountry().toLowerCase() + ".png");
            Drawable d = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            img.setImageDrawable(d);

        } catch (Exception e) {
            Log.e("error assets", " " + e.getMessage());
        }

        return view;
    }

}
