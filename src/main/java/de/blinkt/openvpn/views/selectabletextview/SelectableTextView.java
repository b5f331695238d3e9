package de.blinkt.openvpn.views.selectabletextview;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text can be selected from code: the offset under a touch point, and a
 * selection between two offsets.
 */
public class SelectableTextView extends TextView {

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextIsSelectable(true);
    }

    /**
     * The character offset under the point x, y of this view, or -1 when there is no layout yet.
     */
    public int getPreciseOffset(int x, int y) {
        if (getLayout() == null)
            return -1;
        int line = getLayout().getLineForVertical(y - getTotalPaddingTop() + getScrollY());
        return getLayout().getOffsetForHorizontal(line, x - getTotalPaddingLeft() + getScrollX());
    }

    public void showSelectionControls(int start, int end) {
        if (getText() instanceof Spannable)
            Selection.setSelection((Spannable) getText(), start, end);
    }

    public void hideCursor() {
        setCursorVisible(false);
        if (getText() instanceof Spannable)
            Selection.removeSelection((Spannable) getText());
    }
}
