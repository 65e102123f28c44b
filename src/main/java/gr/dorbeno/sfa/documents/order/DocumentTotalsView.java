/*
 * Shows the totals panel of a document by inflating the document_totals layout into this
 * ConstraintLayout, binding its label and value TextViews once, and then letting callers push
 * values through setters. Most amount setters parse a string into a BigDecimal, round it half-up
 * to valueDecs decimals and append " €". setVatValues fills up to five VAT-rate rows and hides the
 * rest. showLabels chooses which of two view pairs shows the extra-charges and taxes VAT.
 * setValueDecs only affects setter calls made after it, so it must be called before the values are
 * set. Tapping the main layout hides the whole panel.
 */
package gr.dorbeno.sfa.documents.order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.NumberExtKt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentTotalsView extends ConstraintLayout {

    /**
     * Label views hold translated captions set once in initialize; the value views further down
     * are rewritten by the setters.
     */
    private TextView quantityLabel;
    private TextView quantityALabel;
    private TextView quantityBLabel;
    private TextView quantityCLabel;
    private TextView grossTotalLabel;
    private TextView vatTotalLabel;
    private TextView discountTotalLabel;
    private TextView netTotalLabel;
    private TextView totalLabel;

    private TextView difItemsLabel;
    private TextView gifts;

    private TextView quantityTextView;
    private TextView grossTotalTextView;
    private TextView vatTotalTextView;
    private TextView discountTotalTextView;
    private TextView netTotalTextView;
    private TextView totalTextView;
    private TextView differentItemsView;
    private TextView giftsTextView;

    private TextView extraChargesLabel;
    private TextView extraChargesVATLabel;
    private TextView extraChargesView;
    private TextView extraChargesVATView;

    private TextView taxesLabel;
    private TextView taxesVATLabel;
    private TextView taxesView;
    private TextView taxesVATView;

    /**
     * These percent/value views form an alternative layout for the extra-charges and taxes VAT;
     * showLabels decides whether they or the matching Label/View pairs are visible.
     */
    private TextView extraChargesVATPercent;
    private TextView extraChargesVATValue;
    private TextView taxesVATPercent;
    private TextView taxesVATValue;

    /**
     * Parallel lists where index i of each list is one VAT row, so percent and amount stay paired.
     * After initialize each list holds exactly five views.
     */
    private final List<TextView> vatPercents = new ArrayList<>();
    private final List<TextView> vatValues = new ArrayList<>();

    /**
     * This is the number of decimals used by every rounding setter, and it is 2 unless
     * setValueDecs changes it. Text already shown is not reformatted when it changes.
     */
    private int valueDecs = 2;

    public DocumentTotalsView(Context context) {
        super(context);
        initialize();
    }

    public DocumentTotalsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }


    /**
     * All view lookups must follow inflate, because the children exist only once the layout is
     * attached to this view.
     */
    private void initialize(){
        // Any exception is printed and swallowed, so fields after the failing step stay null and
        // later setter calls on them would throw NullPointerException.
        try {
            inflate(getContext(), R.layout.document_totals, this);

            quantityLabel = findViewById(R.id.quantity_label);
            quantityALabel = findViewById(R.id.quantity_a_label);
            quantityBLabel = findViewById(R.id.quantity_b_label);
            quantityCLabel = findViewById(R.id.quantity_c_label);
            grossTotalLabel = findViewById(R.id.gross_total_label);
            discountTotalLabel = findViewById(R.id.discount_total_label);
            netTotalLabel = findViewById(R.id.net_total_label);

            extraChargesLabel = findViewById(R.id.extra_charges_label);
            extraChargesVATLabel = findViewById(R.id.extra_charges_vat_label);
            taxesLabel = findViewById(R.id.taxes_label);
            taxesVATLabel = findViewById(R.id.taxes_vat_label);

            vatTotalLabel = findViewById(R.id.vat_total_label);
            difItemsLabel = findViewById(R.id.dif_items);
            gifts = findViewById(R.id.gifts);
            totalLabel = findViewById(R.id.total_label);

            quantityTextView = findViewById(R.id.quantity_value);
            grossTotalTextView = findViewById(R.id.gross_total_value);
            vatTotalTextView = findViewById(R.id.vat_total_value);
            discountTotalTextView = findViewById(R.id.discount_total_value);
            netTotalTextView = findViewById(R.id.net_total_value);
            totalTextView = findViewById(R.id.total_value);
            differentItemsView = findViewById(R.id.dif_items_quan);
            giftsTextView = findViewById(R.id.gifts_quan);

            extraChargesView = findViewById(R.id.extra_charges_value);
            extraChargesVATView = findViewById(R.id.extra_charges_vat_value);
            taxesView = findViewById(R.id.taxes_value);
            taxesVATView = findViewById(R.id.taxes_vat_value);

            vatPercents.add(findViewById(R.id.vat_1_percent));
            vatPercents.add(findViewById(R.id.vat_2_percent));
            vatPercents.add(findViewById(R.id.vat_3_percent));
            vatPercents.add(findViewById(R.id.vat_4_percent));
            vatPercents.add(findViewById(R.id.vat_5_percent));

            extraChargesVATPercent = findViewById(R.id.extra_charges_vat_percent);
            taxesVATPercent = findViewById(R.id.taxes_vat_percent);

            vatValues.add(findViewById(R.id.vat_1_value));
            vatValues.add(findViewById(R.id.vat_2_value));
            vatValues.add(findViewById(R.id.vat_3_value));
            vatValues.add(findViewById(R.id.vat_4_value));
            vatValues.add(findViewById(R.id.vat_5_value));

            extraChargesVATValue = findViewById(R.id.extra_charges_vat_percent_value);
            taxesVATValue = findViewById(R.id.taxes_vat_percent_value);

            // Each caption is the result of passing its Greek source text to
            // Localization.INSTANCE.translate.
            quantityLabel.setText(Localization.INSTANCE.translate("Ποσότητα"));
            quantityALabel.setText(Localization.INSTANCE.translate("Ποσότητα Α"));
            quantityBLabel.setText(Localization.INSTANCE.translate("Ποσότητα Β"));
            quantityCLabel.setText(Localization.INSTANCE.translate("Ποσότητα Γ"));
            grossTotalLabel.setText(Localization.INSTANCE.translate("Μεικτή αξία"));
            discountTotalLabel.setText(Localization.INSTANCE.translate("Εκπτώσεις"));
            netTotalLabel.setText(Localization.INSTANCE.translate("Καθαρή αξία"));

            extraChargesLabel.setText(Localization.INSTANCE.translate("Επιβαρύνσεις"));
            extraChargesVATLabel.setText(Localization.INSTANCE.translate("ΦΠΑ Επιβαρ."));
            taxesLabel.setText(Localization.INSTANCE.translate("Φόροι"));
            taxesVATLabel.setText(Localization.INSTANCE.translate("ΦΠΑ Φόρων"));

            vatTotalLabel.setText(Localization.INSTANCE.translate("Αξία ΦΠΑ"));

            extraChargesVATPercent.setText(Localization.INSTANCE.translate("Επιβαρύνσεων"));
            taxesVATPercent.setText(Localization.INSTANCE.translate("Φόρων"));

            difItemsLabel.setText(Localization.INSTANCE.translate("Γραμμές/Είδη"));
            gifts.setText(Localization.INSTANCE.translate("Δώρα (Ποσ.)"));
            totalLabel.setText(Localization.INSTANCE.translate("Πληρωτέο"));
            FrameLayout mainLayout = findViewById(R.id.mainLayout);
            // Clicking the frame sets this whole view, not just the frame, to GONE, so callers
            // must set it VISIBLE again to show it.
            mainLayout.setOnClickListener(view -> setVisibility(GONE));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Passing true shows the Label/View pairs and hides the percent/value pair, and false does the
     * reverse. Both pairs always receive the same text from the VAT setters, so switching needs no
     * re-set of values. A null Boolean would throw NullPointerException on unboxing.
     */
    public void showLabels(Boolean value){
        extraChargesVATPercent.setVisibility(value ? GONE : VISIBLE);
        extraChargesVATValue.setVisibility(value ? GONE : VISIBLE);
        taxesVATPercent.setVisibility(value ? GONE : VISIBLE);
        taxesVATValue.setVisibility(value ? GONE : VISIBLE);

        extraChargesVATLabel.setVisibility(value ? VISIBLE : GONE);
        extraChargesVATView.setVisibility(value ? VISIBLE : GONE);
        taxesVATLabel.setVisibility(value ? VISIBLE : GONE);
        taxesVATView.setVisibility(value ? VISIBLE : GONE);
    }

    public void setValueDecs(int valueDecs) {
        this.valueDecs = valueDecs;
    }

    /**
     * The quantity is rounded like the amounts but gets no currency suffix. For example, "3.456"
     * with valueDecs 2 becomes "3.46".
     */
    public void setQuantityText(String value){
        // The toBD extension receives BigDecimal.ZERO as its second argument. ROUND_HALF_UP turns
        // "12.345" at 2 decimals into 12.35.
        String stringValue = NumberExtKt.toBD(value, BigDecimal.ZERO).setScale(valueDecs, BigDecimal.ROUND_HALF_UP).toString();
        quantityTextView.setText(stringValue);
    }

    public void setGrossTotalText(String value){
        // For example, "7.5" with valueDecs 2 becomes "7.50 €", because setScale pads as well as
        // rounds.
        String stringValue = NumberExtKt.toBD(value, BigDecimal.ZERO).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        grossTotalTextView.setText(stringValue);
    }

    public void setDiscountTotalText(String value){
        String stringValue = NumberExtKt.toBD(value, BigDecimal.ZERO).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        discountTotalTextView.setText(stringValue);
    }

    public void setNetTotalText(String value){
        String stringValue = NumberExtKt.toBD(value, BigDecimal.ZERO).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        netTotalTextView.setText(stringValue);
    }

    public void setTotalText(String value){
        String stringValue = NumberExtKt.toBD(value, BigDecimal.ZERO).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        totalTextView.setText(stringValue);
    }

    public void setVatTotalText(String value){
        String stringValue = NumberExtKt.toBD(value, BigDecimal.ZERO).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        vatTotalTextView.setText(stringValue);
    }

    /**
     * Displays count before sum, so differentCount 3 and sum "10" give "3/10". The sum string is
     * shown as given, without parsing.
     */
    public void setTotalDifferentItemsText(String sum, int differentCount){
        String result = differentCount +"/"+ sum;
        differentItemsView.setText(result);
    }

    /**
     * Keys are the rate texts and values are the amounts. Rows fill in HashMap iteration order,
     * which does not follow key order. Amounts are shown by toString and are not rounded to
     * valueDecs, so 12.5 shows as "12.5 €". At most five entries fit, because a sixth would make
     * get(5) throw IndexOutOfBoundsException.
     */
    public void setVatValues(HashMap<String, BigDecimal> data){
        int counter = 0;
        for (Map.Entry<String, BigDecimal> entry : data.entrySet()) {
            String vatPercent = entry.getKey() + " %";
            vatPercents.get(counter).setText(vatPercent);

            String value = entry.getValue().toString() + " €";
            vatValues.get(counter).setText(value);

            vatPercents.get(counter).setVisibility(VISIBLE);
            vatValues.get(counter).setVisibility(VISIBLE);
            counter++;
        }
        // hide the unused VAT rows
        for (int index = counter; index <5 ; index++) {
            vatPercents.get(index).setVisibility(GONE);
            vatValues.get(index).setVisibility(GONE);
        }
    }

    /**
     * Only the three listed keys update a view, and any other key is ignored. The target view is
     * looked up on each call, and values are shown unrounded via toString.
     */
    public void setQuantityValues(HashMap<String, BigDecimal> data){
        for (Map.Entry<String, BigDecimal> entry : data.entrySet()) {
            String key = entry.getKey();
            switch (key) {
                case "QuantityUnit1":
                    TextView quantityA = findViewById(R.id.quantity_a_value);
                    quantityA.setText(entry.getValue().toString());
                    break;
                case "QuantityUnit2":
                    TextView quantityB = findViewById(R.id.quantity_b_value);
                    quantityB.setText(entry.getValue().toString());
                    break;
                case "QuantityUnit3":
                    TextView quantityC = findViewById(R.id.quantity_c_value);
                    quantityC.setText(entry.getValue().toString());
                    break;
            }
        }
    }

    /**
     * Gift quantity text is shown exactly as passed, with no parsing or rounding.
     */
    public void setGiftsText(String value){
        giftsTextView.setText(value);
    }

    public void setExtraChargesText(String value){
        // Unlike the setters above, this uses the BigDecimal constructor directly, so a
        // non-numeric string throws NumberFormatException and null throws NullPointerException
        // instead of falling back.
        String stringValue = new BigDecimal(value).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        extraChargesView.setText(stringValue);
    }

    public void setExtraChargesVATText(String value){
        String stringValue = new BigDecimal(value).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        // The same text goes to both the percent-row value and the label-row view, so whichever
        // pair showLabels has made visible is current.
        extraChargesVATValue.setText(stringValue);
        extraChargesVATView.setText(stringValue);
    }

    public void setTaxesText(String value){
        // Uses the same direct parsing as setExtraChargesText, so the value must be a valid
        // decimal string.
        String stringValue = new BigDecimal(value).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        taxesView.setText(stringValue);
    }

    public void setTaxesVATText(String value){
        String stringValue = new BigDecimal(value).setScale(valueDecs, BigDecimal.ROUND_HALF_UP) + " €";
        // Like setExtraChargesVATText, this writes both alternative views so the choice made by
        // showLabels does not matter for the value.
        taxesVATValue.setText(stringValue);
        taxesVATView.setText(stringValue);
    }

}
