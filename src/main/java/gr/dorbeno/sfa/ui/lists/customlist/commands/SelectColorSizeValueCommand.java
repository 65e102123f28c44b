/*
 * Opens a complex-item selection dialog for a fixed product with colour and size options, and
 * keeps what the user picks. execute builds the item, starts with no prior selections and an empty
 * current selection, and registers this command as the dialog's listener. onItemsSelected stores
 * the picks and finishes the command. After that, getResult returns them.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.complexitems.ComplexItem;
import gr.dorbeno.sfa.ui.complexitems.ComplexItemSelectionDialog;
import gr.dorbeno.sfa.ui.complexitems.ComplexSelection;
import gr.dorbeno.sfa.ui.complexitems.ItemFeature;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.store.Store;

import java.util.ArrayList;

public class SelectColorSizeValueCommand extends ListItemCommand implements ComplexItemSelectionDialog.ComplexItemsSelectedListener {
    public static final String TAG = "selectcolorsize";

    /**
     * Null until the dialog reports a selection.
     */
    private ArrayList<ComplexSelection> selections;

    SelectColorSizeValueCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow rowData, Store sfaDocItems) {
        super.execute(rowData, sfaDocItems);
        ComplexItem item = generateDummyData();

        ArrayList<ComplexSelection> initSelections = new ArrayList<>();
        ComplexSelection currentSelection = new ComplexSelection();
        AppCompatActivity activity = SFA.getActivity();

        // Without a current activity no dialog is shown and the command never finishes.
        if (activity == null) return;

        ComplexItemSelectionDialog dialog = ComplexItemSelectionDialog.getInstance(item, initSelections,
                currentSelection);

        dialog.setOnComplexItemsSelectedListener(this).show(activity.getSupportFragmentManager());
    }

    /**
     * Builds a product with two features, three colour codes and four sizes. It uses the ic_person
     * drawable as its image and a fixed title.
     */
    private ComplexItem generateDummyData() {
        ArrayList<String> colors = new ArrayList<>();
        colors.add("#2196F3");
        colors.add("#F9A825");
        colors.add("#9C27B0");
        ItemFeature colorFeature = new ItemFeature("Color", colors);

        ArrayList<String> sizes = new ArrayList<>();
        sizes.add("XS");
        sizes.add("S");
        sizes.add("M");
        sizes.add("L");
        ItemFeature sizeFeature = new ItemFeature("Size", sizes);

        ArrayList<ItemFeature> features = new ArrayList<>();
        features.add(colorFeature);
        features.add(sizeFeature);

        return new ComplexItem(ContextExtKt.getDrawableResource(SFA.getContext(), R.drawable.ic_person),
                "My Perfect Product",
                features);
    }

    @Override
    public void onItemsSelected(ArrayList<ComplexSelection> selections) {
        this.selections = selections;
        triggerOnFinished();
    }

    /**
     * Returns null if read before onItemsSelected has run, and otherwise the list the dialog
     * passed in.
     */
    public ArrayList<ComplexSelection> getResult() {
        return this.selections;
    }
}
