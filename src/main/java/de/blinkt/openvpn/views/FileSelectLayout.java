package de.blinkt.openvpn.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row that stands for one file of a profile.
 */
public class FileSelectLayout extends LinearLayout {
    public FileSelectLayout(Context context) {
        super(context);
    }
}
