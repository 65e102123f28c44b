/*
 * Builds the widget subclass that matches an item definition's runtime type. It passes through the
 * context, row and parent view, and for combo definitions also passes the combo handler supplied
 * beforehand through setComboHandler. getInstance returns a new factory on each call, so a handler
 * set on one instance is not seen by another.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.BarcodeItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ButtonItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.DateItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MessageItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.PlaceItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.SwitchItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.TextItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.combo.ComboItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.BarcodeItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ButtonItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.DateItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.MessageItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.PlaceItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.SwitchItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.TextItemWidget;

public class ItemViewFactory {

    /**
     * Used only for combo widgets; it is null unless setComboHandler was called before getWidget.
     */
    private ComboItemsHandler mCombosHandler;

    public static ItemViewFactory getInstance() {
        return new ItemViewFactory();
    }

    public void setComboHandler(ComboItemsHandler mCombosHandler) {
        this.mCombosHandler = mCombosHandler;
    }

    /**
     * Returns null for a null definition, for a definition of none of the listed types, or when a
     * widget constructor throws, so callers have to handle null.
     */
    public DetailItemWidget getWidget(Context context, ItemDefinition definition, CursorRow row, DetailsView parent) {
        if (definition == null) {
            return null;
        }
        try {
            // The instanceof checks run top to bottom and the first match wins, so a definition
            // type that extends another listed type has to be tested before its parent.
            if (definition instanceof BarcodeItemDefinition) {
                return new BarcodeItemWidget(context, (BarcodeItemDefinition) definition, row, parent);
            }
            if (definition instanceof PlaceItemDefinition) {
                return new PlaceItemWidget(context, (PlaceItemDefinition) definition, row, parent);
            }

            if (definition instanceof TextItemDefinition) {
                return new TextItemWidget(context, (TextItemDefinition) definition, row, parent);
            }
            if (definition instanceof ComboItemDefinition) {
                return new ComboItemWidget(context, (ComboItemDefinition) definition, row, mCombosHandler, parent);
            }
            if (definition instanceof DateItemDefinition) {
                return new DateItemWidget(context, (DateItemDefinition) definition, row, parent);
            }
            if (definition instanceof SwitchItemDefinition) {
                return new SwitchItemWidget(context, (SwitchItemDefinition) definition, row, parent);
            }
            if (definition instanceof ButtonItemDefinition) {
                return new ButtonItemWidget(context, (ButtonItemDefinition) definition, row, parent);
            }
            if (definition instanceof MessageItemDefinition) {
                return new MessageItemWidget(context, (MessageItemDefinition) definition, row, parent);
            }
        } catch (Throwable e) {
            // Any Throwable, errors included, is printed and swallowed, so a failed widget build
            // shows up to the caller only as a null return.
            e.printStackTrace();
        }
        return null;
    }

}
