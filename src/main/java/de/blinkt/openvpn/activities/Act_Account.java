/*
 * Shows the signed-in account's details and lets the user copy any value except the password by
 * long-pressing it. onCreate fills every value once, from the default shared preferences and from
 * static getters on ICSOpenVPNApplication, and nothing refreshes them afterwards. One shared
 * long-click listener decides per view whether to copy the text or refuse. The first-name and
 * last-name views get that listener, but onCreate sets no text on them.
 */
package de.blinkt.openvpn.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.views.selectabletextview.SelectableTextView;

public class Act_Account extends AppCompatActivity {
    private Act_Account mAct;
    private int mTouchX, mTouchY;
    /**
     * Number of characters showSelectionCursors selects after the touched offset, before the end
     * is clamped to the text length.
     */
    private static final int DEFAULT_SELECTION_LEN = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory has to be installed before super.onCreate, because a LayoutInflater
        // accepts a factory only once. Wrapping getDelegate() keeps AppCompat's own view
        // substitution working behind the icon handling.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAct = this;

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(v -> finish());

        final TextView txt_account_type = (TextView) findViewById(R.id.txt_account_type);
        final TextView txt_username = (TextView) findViewById(R.id.txt_username);
        final TextView txt_password = (TextView) findViewById(R.id.txt_password);
        final TextView txt_duration = (TextView) findViewById(R.id.txt_duration);
        final TextView txt_first_name = (TextView) findViewById(R.id.txt_first_name);
        final TextView txt_last_name = (TextView) findViewById(R.id.txt_last_name);
        final TextView txt_current_plan = (TextView) findViewById(R.id.txt_current_plan);
        final TextView txt_current_pay_method = (TextView) findViewById(R.id.txt_current_pay_method);
        final TextView txt_simultaneous = (TextView) findViewById(R.id.txt_simultaneous);
        final TextView txt_expire_date = (TextView) findViewById(R.id.txt_expire_date);


        // Keys missing from the preferences show as empty strings rather than null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);

        txt_account_type.setText(ICSOpenVPNApplication.isPremium() ? R.string.premium : R.string.free);
        txt_username.setText(prefs.getString("username",""));
        txt_password.setText(prefs.getString("password",""));
        // The day count and the localized word are joined with a space; for example 12 remaining
        // days gives "12 " followed by the days string.
        txt_duration.setText(ICSOpenVPNApplication.getRemaining_days() + " " + getString(R.string.days));
        txt_current_plan.setText(prefs.getString("plan_current",""));
        txt_current_pay_method.setText(prefs.getString("paymethod_current",""));
        txt_expire_date.setText(ICSOpenVPNApplication.getExpiration_date());
        // Appending "" turns the int into a String, so setText(CharSequence) is called;
        // setText(int) would treat the count as a resource id.
        txt_simultaneous.setText(ICSOpenVPNApplication.getSym_connections() + "");


        // Each value view shares this listener. A view that is not a TextView fails the cast, so
        // it returns false and the long press is not consumed. The password view is matched by
        // reference and consumes the press but only shows a toast, so its value never reaches the
        // clipboard.
        View.OnLongClickListener click = v -> {
            TextView text = null;
            try {
                text = (TextView) v;
            } catch (Exception e) {
                return false;
            }

            if (text != null) {
                if (text != txt_password) {
                    copyText(text.getText().toString());
                } else {
                    Toast.makeText(mAct, R.string.can_not_copy_password, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        };

        txt_account_type.setOnLongClickListener(click);
        txt_username.setOnLongClickListener(click);
        txt_password.setOnLongClickListener(click);
        txt_duration.setOnLongClickListener(click);
        txt_first_name.setOnLongClickListener(click);
        txt_last_name.setOnLongClickListener(click);
        txt_current_plan.setOnLongClickListener(click);
        txt_current_pay_method.setOnLongClickListener(click);
        txt_expire_date.setOnLongClickListener(click);
        txt_simultaneous.setOnLongClickListener(click);

        setStatusBarColor();
    }

    /**
     * Puts the string on the clipboard as plain text under a fixed label. The "copied" toast
     * appears only when the clipboard service was actually obtained.
     */
    private void copyText(String s) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("zoftino text view", s);
        if (clipboard != null) {
            clipboard.setPrimaryClip(myClip);
            Toast.makeText(mAct, R.string.text_copied, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs only on API 21 and above, where Window.setStatusBarColor exists. The translucent flag
     * must be cleared and the draw-system-bar-backgrounds flag added, or the color has no effect.
     */
    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Selects from the character at the touch point forward by DEFAULT_SELECTION_LEN. A negative
     * offset means no character was hit, so nothing is shown. Near the end the range is clamped:
     * with text length 10 and offset 7, end becomes 12 and is cut to 9.
     */
    private void showSelectionCursors(int x, int y, SelectableTextView textView) {
        // We'll make a guess of how many chars to automatically select based on the text view
        // size. If this is a bad guess the user can always manually modify their selection.

        int offset = textView.getPreciseOffset(x, y);
        if (offset > -1) {
            int start = offset;
            int end = offset + DEFAULT_SELECTION_LEN;
            if (end >= textView.getText().length()) {
                end = textView.getText().length() - 1;
            }

            textView.showSelectionControls(start, end);
        }
    }
    /**
     * Casts the view without a check, so passing any view that is not a SelectableTextView throws
     * ClassCastException.
     */
    public void hideCursor(View view) {
        ((SelectableTextView) view).hideCursor();
    }
}
