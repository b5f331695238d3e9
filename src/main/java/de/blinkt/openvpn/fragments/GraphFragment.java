/*
 * Collects byte counts from VpnStatus while the fragment is resumed and draws them in its own
 * view. Each update appends one pair, download first, to a list capped at the last 60 pairs; the
 * type argument picks whether a pair is the difference since the last update or the running total.
 * Updates and drawing share that list under its own lock, and the redraw is asked for with
 * postInvalidate, which works from any thread. A fragment built without arguments counts as the
 * speed graph and is the only kind that opens Act_Graph when tapped.
 */
package de.blinkt.openvpn.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.blinkt.openvpn.activities.Act_Graph;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;

/**
 * Draws the recent byte counts of VpnStatus as two lines, download and upload: the speed per
 * update (type 13, and the connect screen's small graph) or the session totals (type 16). The
 * small graph opens Act_Graph on a tap.
 */
public class GraphFragment extends Fragment implements VpnStatus.ByteCountListener {
    private static final String TYPE = "type";
    private static final int TYPE_SPEED = 13;
    private static final int POINTS = 60;

    private final ArrayList<long[]> values = new ArrayList<>();
    private GraphView graph;

    public static GraphFragment newInstance(int type) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments at all means the fragment was built directly, not through newInstance, and it
     * is treated as speed.
     */
    private boolean isSpeed() {
        return getArguments() == null || getArguments().getInt(TYPE) == TYPE_SPEED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        graph = new GraphView(getContext());
        if (getArguments() == null)
            graph.setOnClickListener(v -> startActivity(new Intent(getActivity(), Act_Graph.class)));
        return graph;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a hidden graph neither gathers nor redraws; updates
        // missed while paused are not filled in.
        VpnStatus.addByteCountListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        VpnStatus.removeByteCountListener(this);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        synchronized (values) {
            values.add(isSpeed() ? new long[]{diffIn, diffOut} : new long[]{in, out});
            // Dropping the oldest pair keeps at most 60 points, so the lines shift left as new
            // points arrive.
            if (values.size() > POINTS)
                values.remove(0);
        }
        // graph is null until onCreateView has run, so earlier updates are only stored.
        if (graph != null)
            graph.postInvalidate();
    }

    private class GraphView extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] colors = {Color.rgb(0x02, 0x88, 0xd1), Color.rgb(0xff, 0x98, 0x00)};

        GraphView(Context context) {
            super(context);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(4);
            text.setTextSize(28);
            text.setColor(Color.DKGRAY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            synchronized (values) {
                // Starting at 1 keeps the division below from being by zero when every value is 0.
                long max = 1;
                for (long[] value : values)
                    max = Math.max(max, Math.max(value[0], value[1]));
                // 59 gaps place the 60th point on the right edge; with fewer points the lines end
                // short of it.
                float step = getWidth() / (float) (POINTS - 1);
                for (int l = 0; l < 2; l++) {
                    Path path = new Path();
                    for (int i = 0; i < values.size(); i++) {
                        // Maps 0 to height minus 2 and max to 2, leaving a 2 px margin; for
                        // example, height 102, max 1000 and value 500 give y = 102 - 500 * 98 /
                        // 1000 - 2 = 51.
                        float y = getHeight() - values.get(i)[l] * (getHeight() - 4f) / max - 2;
                        if (i == 0)
                            path.moveTo(0, y);
                        else
                            path.lineTo(i * step, y);
                    }
                    // colors[0] draws the first value of each pair (download), colors[1] the
                    // second (upload).
                    line.setColor(colors[l]);
                    canvas.drawPath(path, line);
                }
                // Labels the top of the scale with max; with no points nothing is written, since
                // max would only be the floor of 1.
                if (!values.isEmpty())
                    canvas.drawText(OpenVPNService.humanReadableByteCount(max, isSpeed(), getResources()), 8, 32, text);
            }
        }
    }
}
