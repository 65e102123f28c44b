/*
 * Text view that shows one bound value inside a custom layout, backed by its parent LayoutWidget.
 * setValue picks the text, falling back to the command's empty-display value, and resolves a link
 * from the parent's source definition and row data. Taps then either run the parent's command or
 * open that link through an ACTION_VIEW intent.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.utils.TapRecognizer;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;

public class LabelWidget extends AppCompatTextView implements WidgetView, TapRecognizer.OnTapListener {

    public LayoutWidget mParentWidget;
    /**
     * Resolved again on every setValue call; an empty or null link means taps open nothing.
     */
    private String link;

    public LabelWidget(Context context) {
        super(context);
        setOnTouchListener(new TapRecognizer(this));
    }

    @Override
    public void setValue(String value) {
        if (TextUtils.isEmpty(value) && mParentWidget != null
                && mParentWidget.sourceDefinition != null
                && mParentWidget.sourceDefinition.command != null
                && mParentWidget.sourceDefinition.command.emptyDisplayValue != null) {
            setText(mParentWidget.sourceDefinition.command.emptyDisplayValue);
        } else {
            if (value != null && value.contains("\\n")) {
                // Literal backslash-n pairs become real line breaks, then a newline is added after
                // every run of 50 characters. The dot does not match newlines, so the count
                // restarts on each line: a 120-character line breaks after characters 50 and 100.
                value = value.replace("\\n", "\n").replaceAll("(.{50})", "$1\n");
            }
            setText(value);
        }
        link = DataBindingResolver.resolve(mParentWidget.sourceDefinition.link, new RowColumnBrowser(mParentWidget.getData()), "");
    }

    @Override
    public void setParentWidget(LayoutWidget parentWidget) {
        mParentWidget = parentWidget;
    }

    @Override
    public LayoutWidget getParentWidget() {
        return mParentWidget;
    }

    @Override
    public boolean shouldCatchTaps() {
        return mParentWidget.hasCommand() || (link != null && !link.isEmpty());
    }

    @Override
    public void onTap() {
        if (mParentWidget != null) {
            // The command takes precedence, so the link is opened only when the parent has no
            // command.
            if (mParentWidget.hasCommand()) {
                mParentWidget.executeCommand();
            } else if (link != null && !link.isEmpty()) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
