/*
 * Shows graph pages in a swipeable ViewPager with a SmartTabLayout tab strip above it, plus a back
 * button and a colored status bar. Adapter_Graph supplies the pages and works through this
 * activity's support fragment manager.
 */
package de.blinkt.openvpn.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.adapters.Adapter_Graph;

public class Act_Graph extends AppCompatActivity {
    private Act_Graph mAct;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__graph);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        mAct = this;

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(view -> finish());

        final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // The adapter receives the support fragment manager, so the pages it creates belong to
        // this activity's fragment state.
        Adapter_Graph mAdapter=new Adapter_Graph(mAct,getSupportFragmentManager());
        pager.setAdapter(mAdapter);
        // This has to run after pager.setAdapter, because the tab layout builds its tabs from the
        // pager's adapter when it is attached.
        viewPagerTab.setViewPager(pager);

        setStatusBarColor();
    }

    /**
     * Only on API 21 and above, where a status bar color can be set; the translucent flag must be
     * cleared for the color to show.
     */
    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
