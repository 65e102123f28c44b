/*
 * Dialog fragment that lists the order's header discounts as a read-only table. newInstance hands
 * it the OrderStore. onCreateDialog reads that store's header discount details, sorts them by
 * execution order, and adds a heading row followed by one row per discount showing type,
 * percentage, value and VAT value. Discount names come from the DiscountType description or, for
 * the NONE type, from a lookup in the EnumValues table.
 */
package gr.dorbeno.sfa.documents.order.listcommands;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.order.DiscountType;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.util.ArrayList;
import java.util.Collections;

public class DiscountsDetailsView_Header extends DialogFragment
{

	/**
	 * Set only by newInstance, not through fragment arguments, and it must be non-null before
	 * onCreateDialog runs.
	 */
	private OrderStore mStore;
	private TableLayout tableLayout;

	public DiscountsDetailsView_Header()
	{
	}

	/**
	 * Use this rather than the empty constructor, which leaves mStore unset.
	 */
	public static DiscountsDetailsView_Header newInstance(OrderStore store)
	{

		DiscountsDetailsView_Header dialog = new DiscountsDetailsView_Header();
		dialog.mStore = store;

		return dialog;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps this instance, and with it mStore, across configuration changes instead of
		// recreating the fragment without a store.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Keeps the soft keyboard hidden when the dialog window appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_document_discount_details, null);
		tableLayout = view.findViewById(R.id.table);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(view);

		builder.setTitle(Localization.INSTANCE.translate("Ανάλυση εκπτώσεων κεφαλίδας"));

		tableLayout.addView(createRowTitles());

		// Copies the values of the details map into a list so they can be sorted.
		ArrayList<LineDiscountDetails> discountDetails = new ArrayList<>(mStore.getHeaderDiscountData().getDiscountDetails().values());

		// Ascending by execution order; e.g. details with orders 3, 1 and 2 are shown as 1, 2, 3.
		Collections.sort(discountDetails, (o1, o2) -> o1.getExecutionOrder() - o2.getExecutionOrder());

		for (LineDiscountDetails ldd : discountDetails)
		{
			TableRow row = createRowForDiscount(ldd);
			tableLayout.addView(row);
		}

		// The OK button only dismisses the dialog; nothing in the store changes.
		builder.setPositiveButton("OK", (dialogInterface, i) ->
		{
			dismiss();
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dialog;
	}

	/**
	 * Builds one four-cell row: the bold type name, then the percentage with a percent sign, then
	 * the value and the VAT value, each with a euro sign.
	 */
	private TableRow createRowForDiscount(LineDiscountDetails ldd)
	{
		TableRow tableRow = new TableRow(getActivity());
		tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(getContext());
		title.setTypeface(null, Typeface.BOLD);
		title.setText(getDiscountTitle(ldd));

		EditText percentage = new EditText(getContext());
		if (ldd.getDiscountPercent().toString() != null)
			percentage.setText(ldd.getDiscountPercent().toString() + "%");
		else
			percentage.setText("");
		// Turning off focus and clicks makes each EditText cell display-only.
		percentage.setFocusable(false);
		percentage.setClickable(false);

		EditText value = new EditText(getContext());
		if (ldd.getDiscountValue().toString() != null)
			value.setText(ldd.getDiscountValue().toString() + "€");
		else
			value.setText("");
		value.setFocusable(false);
		value.setClickable(false);

		EditText vatValue = new EditText(getContext());
		if (ldd.getDiscountValue().toString() != null)
			vatValue.setText(ldd.getDiscountVATValue().toString() + "€");
		else
			vatValue.setText("");
		vatValue.setFocusable(false);
		vatValue.setClickable(false);

		tableRow.addView(title);
		tableRow.addView(percentage);
		tableRow.addView(value);
		tableRow.addView(vatValue);

		return tableRow;
	}

	/**
	 * Heading row with four bold, centred, translated captions, in the same column order as
	 * createRowForDiscount.
	 */
	private TableRow createRowTitles()
	{
		TableRow tableRow = new TableRow(getActivity());
		tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(getContext());
		title.setTypeface(null, Typeface.BOLD);
		title.setText(Localization.INSTANCE.translate("Τύπος"));
		title.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView percentage = new TextView(getContext());
		percentage.setTypeface(null, Typeface.BOLD);
		percentage.setText(Localization.INSTANCE.translate("Ποσοστό (%)"));
		percentage.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView value = new TextView(getContext());
		value.setTypeface(null, Typeface.BOLD);
		value.setText(Localization.INSTANCE.translate("Αξία (€)"));
		value.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView vatValue = new TextView(getContext());
		vatValue.setTypeface(null, Typeface.BOLD);
		vatValue.setText(Localization.INSTANCE.translate("ΦΠΑ (€)"));
		vatValue.setGravity(Gravity.CENTER_HORIZONTAL);

		tableRow.addView(title);
		tableRow.addView(percentage);
		tableRow.addView(value);
		tableRow.addView(vatValue);

		return tableRow;
	}

	private String getDiscountTitle(LineDiscountDetails discountDetails)
	{
		DiscountType type = DiscountType.fromInt(discountDetails.getDiscountTypeId());
		String description = null;
		// For the NONE type the name is read from EnumValues under enum id glx_centdisctype,
		// matched on the discount kind number appended to the SQL.
		if (type == DiscountType.NONE)
		{
			description = new SingleLineQueryResult().executeQuery("SELECT Description\n"
					+ "FROM EnumValues\n"
					+ "WHERE EnumId='glx_centdisctype' AND Value=" + discountDetails.getDiscountKind()).getString();
		}
		// Falls back to the translated type description when no lookup ran or the lookup returned
		// null.
		return description == null ? Localization.INSTANCE.translate(type.getDescription()) : description;
	}
}
