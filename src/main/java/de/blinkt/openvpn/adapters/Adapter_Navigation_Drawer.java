/*
 * Draws the navigation drawer from an array of string resource ids, where 0 marks a divider. Each
 * id picks the row's title, icon, click action and, for the news entry, an unread-count badge.
 * Because holders are recycled, every bind resets visibility and height before filling a row.
 * Clicks open account, settings, news or feedback screens, open a help page in the browser, or
 * call the activity's logOut.
 */
package de.blinkt.openvpn.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.activities.Act_Account;
import de.blinkt.openvpn.activities.Act_Connect;
import de.blinkt.openvpn.activities.Act_Feedback;
import de.blinkt.openvpn.activities.Act_News;
import de.blinkt.openvpn.activities.Act_Settings;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.News;

public class Adapter_Navigation_Drawer extends RecyclerView.Adapter<Adapter_Navigation_Drawer.VH> {

    private Act_Connect mAct;
    /**
     * Each element is a string resource id, or 0 for a divider, and its position is the row's
     * place in the drawer.
     */
    private int[] data;

    public Adapter_Navigation_Drawer(Act_Connect mAct, int[] data) {
        this.mAct = mAct;
        this.data = data;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        return new VH(mAct.getLayoutInflater().inflate(R.layout.item_navigationview, parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {

        // A divider is drawn as a 2px grey line with the icon, badge and spacer hidden. It drops
        // the click listener of an earlier bind and returns before one is set.
        if (data[position] == 0) {
            holder.txt_title.setBackgroundColor(Color.parseColor("#727272"));
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) holder.txt_title.getLayoutParams();
            p.height = 2;
            holder.txt_title.setLayoutParams(p);

            holder.img_icon.setVisibility(View.GONE);
            holder.txt_badge.setVisibility(View.GONE);
            holder.txt_right_space.setVisibility(View.GONE);
            holder.click.setOnClickListener(null);
            return;
        } else {
            // Restores what a divider bind may have hidden or shrunk, since this holder may
            // earlier have shown a divider.
            holder.img_icon.setVisibility(View.VISIBLE);
            holder.txt_right_space.setVisibility(View.VISIBLE);
            holder.txt_badge.setVisibility(View.VISIBLE);
            holder.txt_title.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) holder.txt_title.getLayoutParams();
            p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            holder.txt_title.setLayoutParams(p);

            if (data[position] == R.string.newsAndOffers) {
                // Counts unread items in the application's news list; a null list leaves the count
                // at 0 and hides the badge.
                int c = 0;
                if (ICSOpenVPNApplication.getNews() != null) {
                    for (News n : ICSOpenVPNApplication.getNews())
                        if (!n.isRead())
                            c++;
                }

                if (c != 0) {
                    holder.txt_badge.setText(c + "");
                    holder.txt_badge.setVisibility(View.VISIBLE);

                    // The badge size is known only after layout, so the squaring waits for the
                    // next global layout pass.
                    holder.txt_badge.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so the squaring runs once per bind
                            // instead of on every later layout.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                holder.txt_badge.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            else
                                holder.txt_badge.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // Uses the larger side for both, so a badge measured 12 wide and 20
                            // high becomes 20 by 20 and can be drawn as a circle.
                            int round = Math.max(holder.txt_badge.getHeight(), holder.txt_badge.getWidth());
                            holder.txt_badge.setHeight(round);
                            holder.txt_badge.setWidth(round);
                        }
                    });
                } else
                    holder.txt_badge.setVisibility(View.GONE);
            } else
                holder.txt_badge.setVisibility(View.GONE);

            holder.txt_title.setText(mAct.getString(data[position]) + " ");
            holder.img_icon.setImageDrawable(getDrawable(position));
        }

        // Position is captured at bind time, and any id not listed in the switch leaves the click
        // with no effect.
        holder.click.setOnClickListener(view -> {
            switch (data[position]) {
                case R.string.account:
                    mAct.startActivity(new Intent(mAct, Act_Account.class));
                    break;
                case R.string.settings:
                    mAct.startActivity(new Intent(mAct, Act_Settings.class));
                    break;
                case R.string.newsAndOffers:
                    mAct.startActivity(new Intent(mAct, Act_News.class));
                    break;
                case R.string.premium:
                    mAct.logOut();
                    break;
                case R.string.help:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("http://www.help-site.example"));
                    mAct.startActivity(browserIntent);
                    break;
                case R.string.send_feedback:
                    // When the "feedback" preference is true, a short message is shown and the
                    // feedback screen is not opened.
                    if (PreferenceManager.getDefaultSharedPreferences(mAct).getBoolean("feedback", false)) {
                        Toast.makeText(mAct, R.string.feedback_can_be_send_once, Toast.LENGTH_SHORT).show();
                    } else {
                        mAct.startActivity(new Intent(mAct, Act_Feedback.class));
                    }
                    break;
            }
        });
    }

    /**
     * Builds a 20dp grey icon for each of the six known ids; any other id gets null, which leaves
     * the ImageView empty.
     */
    private Drawable getDrawable(int position) {

        IconicsDrawable d = null;
        switch (data[position]) {
            case R.string.account:
                d = new IconicsDrawable(mAct, GoogleMaterial.Icon.gmd_account_box)
                        .color(Color.parseColor("#727272"))
                        .sizeDp(20);
                break;
            case R.string.settings:
                d = new IconicsDrawable(mAct, GoogleMaterial.Icon.gmd_settings)
                        .color(Color.parseColor("#727272"))
                        .sizeDp(20);
                break;
            case R.string.newsAndOffers:
                d = new IconicsDrawable(mAct, CommunityMaterial.Icon.cmd_bullhorn)
                        .color(Color.parseColor("#727272"))
                        .sizeDp(20);
                break;
            case R.string.premium:
                d = new IconicsDrawable(mAct, CommunityMaterial.Icon.cmd_diamond)
                        .color(Color.parseColor("#727272"))
                        .sizeDp(20);
                break;
            case R.string.help:
                d = new IconicsDrawable(mAct, CommunityMaterial.Icon.cmd_help_circle)
                        .color(Color.parseColor("#727272"))
                        .sizeDp(20);
                break;
            case R.string.send_feedback:
                d = new IconicsDrawable(mAct, GoogleMaterial.Icon.gmd_feedback)
                        .color(Color.parseColor("#727272"))
                        .sizeDp(20);
                break;
        }

        return d;
    }

    @Override
    public int getItemCount() {
        // A null array is shown as an empty drawer.
        if (data == null)
            return 0;

        return data.length;
    }

    class VH extends RecyclerView.ViewHolder {

        private TextView txt_title, txt_badge, txt_right_space;
        private ImageView img_icon;
        private View click;

        public VH(final View itemView) {
            super(itemView);
            txt_title = (TextView) itemView.findViewById(R.id.txt);
            img_icon = (ImageView) itemView.findViewById(R.id.img);
            txt_badge = (TextView) itemView.findViewById(R.id.txt_badge);
            txt_right_space = (TextView) itemView.findViewById(R.id.txt_right_space);
            click = itemView;
        }
    }
}
