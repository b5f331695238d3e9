/*
 * Hands a fixed list of fragments to a FragmentPagerAdapter, one page per fragment, and titles
 * each page from string resources by its position.
 */
package de.blinkt.openvpn.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixrono.vpn.R;

import java.util.ArrayList;

/**
 * Pages over the server list fragments: all servers first, favourites second.
 */
public class Adapter_Servers_Pager extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;
    private Context mContext;

    public Adapter_Servers_Pager(ArrayList<Fragment> fragments, Context context, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles go by position: index 0 gets all_servers and 1 gets favourites, so the fragment
        // list must keep that order, and titles exist for two pages.
        return new String[]{mContext.getString(R.string.all_servers), mContext.getString(R.string.favourites)}[position];
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
