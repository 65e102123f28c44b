/*
 * Tags drags with one fixed label: getClipData builds clip data under it, and isDragForMe lets
 * drag listeners recognise their own drags.
 */
package gr.dorbeno.sfa.ui.bubbleactions;

import android.content.ClipData;

class DragUtils {

    private DragUtils() {
    }

    public static final String DRAG_LABEL = "me.samthompson.bubbleactions.BubbleActions";

    public static boolean isDragForMe(CharSequence label) {
        // Calling equals on the constant gives false for a null label instead of throwing.
        return DRAG_LABEL.equals(label);
    }

    public static ClipData getClipData() {
        return new ClipData(DRAG_LABEL,
                new String[]{DRAG_LABEL},
                new ClipData.Item(DRAG_LABEL));
    }

}
