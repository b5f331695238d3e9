/*
 * Lists the news items held by ICSOpenVPNApplication in a vertical RecyclerView, using
 * Adapter_News. When there are no items, a "no news" text is shown instead. The list is read once
 * in onCreate and is not fetched or refreshed here.
 */
package de.blinkt.openvpn.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.adapters.Adapter_News;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.News;

import java.util.ArrayList;

public class Act_News extends AppCompatActivity {

    private Act_News mAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__news);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(v -> {
            finish();
        });
        mAct = this;
        // The list may be null. It is handed to the adapter unchanged, and only the placeholder
        // check below tests for null.
        final ArrayList<News> news = ICSOpenVPNApplication.getNews();
        RecyclerView listNews = (RecyclerView) findViewById(R.id.list_news);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mAct);
        listNews.setLayoutManager(mLayoutManager);
        Adapter_News mAdapter = new Adapter_News(news, mAct);
        listNews.setAdapter(mAdapter);
        TextView txt_no_news = (TextView) findViewById(R.id.txt_no_news);
        // The placeholder is visible both for a null list and for an empty list.
        if (news != null && news.size() > 0) {
            txt_no_news.setVisibility(View.GONE);
        } else {
            txt_no_news.setVisibility(View.VISIBLE);
        }
        setStatusBarColor();
    }


    /**
     * Only on API 21 and above. The translucent status flag is cleared and the
     * draw-system-bar-backgrounds flag added, so the color applies.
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
