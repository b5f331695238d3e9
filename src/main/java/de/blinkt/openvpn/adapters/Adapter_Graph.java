/*
 * Supplies a two-page pager of graph fragments with titled tabs, building a new GraphFragment for
 * a page when the pager asks for it.
 */
package de.blinkt.openvpn.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.fragments.GraphFragment;

public class Adapter_Graph extends FragmentStatePagerAdapter {

    private Context mContext;

    public Adapter_Graph(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Page 0 gets the argument 13 and page 1 the argument 16; getCount keeps positions to 0
        // and 1.
        if(position == 0)
            return GraphFragment.newInstance(13);

        return GraphFragment.newInstance(16);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title array is indexed by position and so follows the same page order as getItem.
        return new String[]{mContext.getString(R.string.speed_graph),mContext.getString(R.string.traffic_graph)}[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
