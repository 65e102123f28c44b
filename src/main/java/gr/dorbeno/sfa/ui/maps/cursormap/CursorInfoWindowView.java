package gr.dorbeno.sfa.ui.maps.cursormap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorbeno.sfa.R;

/**
 * The Google Map info window XML layout view.
 */
public class CursorInfoWindowView extends LinearLayout {

    private TextView infoWindowTitle;
    private TextView infoWindowSnippet;


    /**
     * Every constructor ends in initialize, so the child views exist before any update call.
     */
    public CursorInfoWindowView(Context context) {
        super(context);
        initialize();
    }

    public CursorInfoWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CursorInfoWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     *
     * The method is used to inflate a layout usually defined in an xml file, into the proper View objects in memory.
     */
    private void initialize() {

        // Inflates into this view itself, so the layout's children become children of this
        // LinearLayout.
        inflate(getContext(), R.layout.view_cursor_info_window, this);

        // We retrieve every field of the view.
        infoWindowTitle = findViewById(R.id.infoWindowTitle);
        // Both fields are set only here; updateInfoWindowUI relies on the layout defining these
        // two ids.
        infoWindowSnippet = findViewById(R.id.infoWindowSnippet);
    }

    /**
     * Updates the info window.
     *
     * @param title
     * @param snippet
     */
    public void updateInfoWindowUI(String title, String snippet) {
        // Plain setText on both fields; a null title or snippet is passed straight through to the
        // TextView.
        infoWindowTitle.setText(title);
        infoWindowSnippet.setText(snippet);
    }
}
