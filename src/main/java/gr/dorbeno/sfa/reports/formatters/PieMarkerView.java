/*
 * Shows a popup over a highlighted pie slice with the slice's label and its value in euros, placed
 * centred above the touched point.
 */
package gr.dorbeno.sfa.reports.formatters;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import gr.dorbeno.sfa.R;

import java.text.DecimalFormat;

/**
 * Custom implementation of the MarkerView.
 */
public class PieMarkerView extends MarkerView
{

    private TextView tvContent;
    private DecimalFormat format;

    public PieMarkerView(Context context)
    {
        super(context, R.layout.custom_marker_view);

        tvContent = (TextView) findViewById(R.id.tvContent);

        // The pattern always prints one decimal but no leading zero, so 0.5 becomes ".5".
        format = new DecimalFormat("###.0");
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight)
    {

        // The cast means this marker only works on charts whose entries are PieEntry objects.
        String out = ((PieEntry) e).getLabel() + ": " + format.format(e.getY()) + " €";
        tvContent.setText(out);

        // The text is set before the superclass call, which measures and lays out the view, so the
        // new text size is used.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset()
    {
        // Moving left by half the width and up by the full height centres the marker above the
        // point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
