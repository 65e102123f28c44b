package gr.dorbeno.sfa.ui.lists.customlist.customviews;

import android.content.Context;
import android.text.TextUtils;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinitionParser;
import gr.dorbeno.sfa.utils.caching.Cacher;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.files.FileUtils;

/**
 * Builds list item views from a layout config file, resolving row variables into the file text
 * before parsing.
 */
public class CustomLayoutViewLoader {

    private final Context mContext;

    public CustomLayoutViewLoader(Context context) {
        mContext = context;
    }

    /**
     * Creates a CustomLayoutView based on the provided file (first layout or 'default'
     * layout).
     *
     * @param configFileName The configuration file name.
     * @param rowData        The data to fill the variables.
     *
     * @return The created CustomLayoutView.
     */
    public CustomLayoutView createView(final String configFileName, final CursorRow rowData) {
        return createView(configFileName, null, rowData);
    }


    /**
     * Creates a CustomLayoutView based on the provided file and layout name ('default' if not
     * found).
     *
     * @param configFileName The configuration file name.
     * @param rowData        The data to fill the variables.
     *
     * @return The created CustomLayoutView.
     */
    public CustomLayoutView createView(final String configFileName,
                                       final String layoutName,
                                       final CursorRow rowData) {

        CustomViewDefinitionParser definitionParser = new CustomViewDefinitionParser();

        // A config file that can't be read yields null rather than a view, so callers must handle
        // a null result.
        String fileContent = FileUtils.readConfigFile(configFileName);
        if (fileContent == null) {
            return null;
        }

        // replace all variables with actual values.
        fileContent = DataBindingResolver.resolveParameters(fileContent, new RowColumnBrowser(rowData));

        // parse the config file
        definitionParser.parse(fileContent);

        CustomLayoutGroupDefinition layouts = definitionParser.getLayouts();
        CustomLayoutDefinition layout;

        if (TextUtils.isEmpty(layoutName)) {
            layout = layouts.getDefaultLayout();
        } else {
            int layoutIndex = layouts.getLayoutIndex(layoutName);
            // An unknown layout name is reported and falls back to the default layout instead of
            // failing.
            if (layoutIndex == -1) {
                ErrorReporter.reportError("No '" + layoutName + "' layout found");
                layout = layouts.getDefaultLayout();
            } else {
                layout = layouts.getLayoutAt(layoutIndex);
            }

        }

        // create the result view
        return new CustomLayoutView(mContext, layout, layouts, new Cacher());
    }


    /**
     * Synchronizes the data of the custom layout view provided with the provided cursor row.
     *
     * @param customLayoutView The view to synchronize.
     * @param rowData          The data to fill the views (using variables in the template).
     */
    public void updateData(CustomLayoutView customLayoutView, final CursorRow rowData) {
        // Binds through a fresh holder each time, so no holder state is kept between calls.
        new CustomViewHolder(customLayoutView).update(rowData);
    }
}
