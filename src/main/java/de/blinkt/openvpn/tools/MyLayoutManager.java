/*
 * Linear layout manager that never reports vertical scrolling as possible, so its list stays fixed
 * vertically.
 */
package de.blinkt.openvpn.tools;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class MyLayoutManager extends LinearLayoutManager {
    public MyLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    public void setScrollEnabled(boolean flag) {

    }
}
