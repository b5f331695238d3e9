/*
 * Linear layout manager that allows vertical scrolling only while the "auto_select" preference is
 * false. The preference is read on every check and defaults to true, so scrolling stays off until
 * it is set.
 */
package de.blinkt.openvpn.tools;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;

public class PremiumLayoutManager extends LinearLayoutManager {

    private Context mContext;

    public PremiumLayoutManager(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public boolean canScrollVertically() {
        boolean auto_select = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("auto_select", true);
        return !auto_select;
    }

    public void setScrollEnabled(boolean flag) {

    }
}
