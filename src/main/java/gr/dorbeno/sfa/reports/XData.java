package gr.dorbeno.sfa.reports;

import gr.dorbeno.sfa.db.cursor.CursorRow;

/**
 * What stands behind one x position of a chart: the label shown for it, the value it targets and
 * the whole row it was read from.
 */
public class XData {

    public final String display;
    public final String target;
    public final CursorRow row;

    public XData(String display, String target, CursorRow row) {
        this.display = display;
        this.target = target;
        this.row = row;
    }

    @Override
    public String toString() {
        return display;
    }
}
