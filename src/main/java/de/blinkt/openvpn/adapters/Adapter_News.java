/*
 * Lists news items with a dot showing whether each has been read. Tapping a row shows the full
 * item in a dialog and, on a background thread, reports it to the server as read for the stored
 * username. The item's read flag is set locally afterwards, so the dot turns grey on this bind or
 * the next.
 */
package de.blinkt.openvpn.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixrono.vpn.R;
import com.rey.material.widget.TextView;

import de.blinkt.openvpn.models.News;
import de.blinkt.openvpn.serverinterface.ServerInterface;

import java.util.ArrayList;

public class Adapter_News extends RecyclerView.Adapter<Adapter_News.VH> {

    private ArrayList<News> data;
    private Activity mAct;

    public Adapter_News(ArrayList<News> data, Activity mAct) {
        this.data = data;
        this.mAct = mAct;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(mAct.getLayoutInflater().inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, final int position) {

        final News n = data.get(position);

        holder.txt_msg.setText(n.getMsg());
        holder.txt_title.setText(n.getTitle());
        holder.txt_date_time.setText(n.getDate_time());

        // The dialog is built fresh on every tap from the same News object the row was bound with.
        holder.itemView.setOnClickListener(view -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mAct);
            View dialoglayout = mAct.getLayoutInflater().inflate(R.layout.dialog_news, null);

            TextView txt_msg = (TextView) dialoglayout.findViewById(R.id.txt_msg);
            android.widget.TextView txt_title = (android.widget.TextView) dialoglayout.findViewById(R.id.txt_title);
            android.widget.TextView txt_date_time = (android.widget.TextView) dialoglayout.findViewById(R.id.txt_date_time);

            txt_msg.setText(n.getMsg());
            txt_msg.setTextIsSelectable(true);
            txt_title.setText(n.getTitle());
            txt_date_time.setText(n.getDate_time());

            // The window attributes are copied and then widened to the full screen width, with
            // height following the content.
            final AlertDialog newsDialog = dialog.setView(dialoglayout).create();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(newsDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            newsDialog.getWindow().setAttributes(lp);
            newsDialog.show();
            // Cleared only after show, once the window exists. These flags keep a dialog from
            // taking focus and input, so removing them lets the soft keyboard, asked for on the
            // next line, appear.
            newsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            newsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // The server call is a network request and runs off the UI thread; the view change is
            // posted back with runOnUiThread.
            new Thread(() -> {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAct);
                String username = pref.getString("username", "");
                String msg = ServerInterface.newsRead(mAct, username, n.getId());

                // The dot turns grey right away only when the reply contains "true" and the row
                // still shows this item. setRead(true)
                // runs either way, so the next bind shows it as read even if the call failed.
                if (msg != null && msg.contains("true"))
                    mAct.runOnUiThread(() -> {
                        if (holder.getAdapterPosition() == position)
                            holder.img_read.setImageResource(R.drawable.bg_grey_circle);
                    });

                n.setRead(true);
            }).start();
        });

        // The dot is set on every bind, since a recycled holder may still show the previous item's
        // colour.
        if (n.isRead())
            holder.img_read.setImageResource(R.drawable.bg_grey_circle);
        else
            holder.img_read.setImageResource(R.drawable.bg_green_circle);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class VH extends RecyclerView.ViewHolder {

        private android.widget.TextView txt_date_time, txt_title, txt_msg;
        private ImageView img_read;

        public VH(View itemView) {
            super(itemView);
            txt_date_time = (android.widget.TextView) itemView.findViewById(R.id.txt_date_time);
            txt_title = (android.widget.TextView) itemView.findViewById(R.id.txt_title);
            txt_msg = (android.widget.TextView) itemView.findViewById(R.id.txt_msg);
            img_read = (ImageView) itemView.findViewById(R.id.img_read);
        }
    }
}
