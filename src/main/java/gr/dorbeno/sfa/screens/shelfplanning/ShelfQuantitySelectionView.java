/*
 * Dialog body for one shelf: it shows the item id and target faces as plain text and offers
 * editable existing faces, price and quantity, prefilled with the given values. After OK the
 * caller reads the edits back through the three getters, which parse the fields' text at the
 * moment they are called.
 */
package gr.dorbeno.sfa.screens.shelfplanning;

import android.content.Context;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.modules.translations.Localization;

public class ShelfQuantitySelectionView extends RelativeLayout {

    /**
     * Kept as fields so the getters can read the edited text after the dialog is shown.
     */
    EditText existingFacesNum, priceNum, existingQuantityNum;

    /**
     * id is the item id.
     */
    public ShelfQuantitySelectionView(Context context, int targetFaceCount, int existingFaceCount, String id, int existingQuantityCount, double price) {
        super(context);
        initialize(context, targetFaceCount, existingFaceCount, id, existingQuantityCount, price);
    }

    private void initialize(Context context, int targetFaceCount, int existingFaceCount, String id, int existingQuantityCount, double price) {
        // Inflating with this view as root attaches the layout's children, so the lookups below
        // find them.
        inflate(getContext(), R.layout.shelf_quantity_selection, this);
        TextView itemID = findViewById(R.id.itemID);
        TextView targetFaces = findViewById(R.id.target_faces);
        TextView targetFacesNum = findViewById(R.id.target_faces_num);
        TextView existingFaces = findViewById(R.id.existing_faces);
        existingFacesNum = findViewById(R.id.existing_faces_num);
        TextView priceTW = findViewById(R.id.price);
        priceNum = findViewById(R.id.price_num);
        TextView existingQuantity = findViewById(R.id.existing_quantity);
        existingQuantityNum = findViewById(R.id.existing_quantity_num);

        // Label texts pass through Localization before being shown.
        targetFaces.setText(Localization.INSTANCE.translate("Επιθυμητά Πρόσωπα"));
        existingFaces.setText(Localization.INSTANCE.translate("Υπάρχοντα Πρόσωπα"));
        priceTW.setText(Localization.INSTANCE.translate("Τιμή Μονάδας"));
        existingQuantity.setText(Localization.INSTANCE.translate("Ποσότητα"));

        //Fill with data
        existingFacesNum.setText(String.valueOf(existingFaceCount));
        // Shown via String.valueOf, so a default price of 0 appears as 0.0.
        priceNum.setText(String.valueOf(price));
        targetFacesNum.setText(String.valueOf(targetFaceCount));
        existingQuantityNum.setText(String.valueOf(existingQuantityCount));
        itemID.setText(id);
    }

    /**
     * Parses the field on each call; empty or non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getExistingQuantity() {
        return Integer.parseInt(existingQuantityNum.getText().toString());
    }

    public int getExistingFaces() {
        return Integer.parseInt(existingFacesNum.getText().toString());
    }

    /**
     * Double.parseDouble likewise throws NumberFormatException for empty or non-numeric text.
     */
    public double getPrice() {
        return Double.parseDouble(priceNum.getText().toString());
    }
}
