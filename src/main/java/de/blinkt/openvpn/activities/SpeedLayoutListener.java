/*
 * Lays out the traffic panel on Act_Connect once the speed image has been measured. After the
 * first layout pass it removes itself, then uses imgSpeed's height as the panel's top margin and
 * half that height as the top padding of layout_values.
 */
package de.blinkt.openvpn.activities;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrono.vpn.R;

class SpeedLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final LinearLayout layoutSpeedTraffic;
    final ImageView imgSpeed;
    final Act_Connect connect;
    SpeedLayoutListener(Act_Connect connect, LinearLayout layoutSpeedTraffic, ImageView imgSpeed) {
        this.connect = connect;
        this.layoutSpeedTraffic = layoutSpeedTraffic;
        this.imgSpeed = imgSpeed;
    }
    @Override
    public void onGlobalLayout() {
        // The listener is removed first so it runs only once; setLayoutParams causes another
        // layout pass that would otherwise call it again. removeOnGlobalLayoutListener exists from
        // API 16, and older versions use the deprecated name.
        if (Build.VERSION.SDK_INT >= 16) {
            layoutSpeedTraffic.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
        } else {
            layoutSpeedTraffic.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this);
        }
        // The height is known only after layout. For example, 200 px gives a 200 px top margin
        // here and 100 px of top padding on layout_values; all these values are in pixels, not dp.
        int top = imgSpeed.getHeight();
        Log.e("h", "" + top);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(6, top, 6, 8);
        LinearLayout linearLayout = (LinearLayout) connect.findViewById(R.id.layout_values);
        linearLayout.setPadding(0, top / 2, 0, 8);
        // Global-layout callbacks already run on the UI thread, so runOnUiThread applies the
        // params immediately rather than posting them.
        connect.runOnUiThread(() -> layoutSpeedTraffic.setLayoutParams(layoutParams));
    }
}
