/*
 * Lets the user switch one of an order line's three measurement units to another unit of the same
 * measurement group. execute loads every unit of the group held in the row's A, B or C group
 * column (chosen by the command's muIndex), then shows a message when there are zero units or only
 * one, or opens a picker when there are two or more. A pick writes the unit id and code back
 * through the store, flags a refresh and triggers the finished callback. mData, mStore and
 * mCommand are inherited fields, and getMUQuery reads mData only after super.execute has run with
 * the row and store.
 */
package gr.dorbeno.sfa.documents.order.listcommands.mu;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;
import gr.dorbeno.sfa.ui.views.combopicker.ComboPickerFragment;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

import java.util.ArrayList;

public class ChooseMeasurementUnitCommand extends ListItemCommand {

	public static final String TAG = "choose_measurement_unit";

	public ChooseMeasurementUnitCommand(CustomViewCommandDefinition command) {
		super(command);
	}

	@Override
	public void execute(CursorRow data, Store store) {
		super.execute(data, store);

		// Get the measurement units of the line's group
		ArrayList<ComboItem> units = getMUsFromDB();

		// One unit means the group offers nothing to switch to. For example, a group holding only
		// "piece" gives the message, while "piece" plus "box" opens the picker.
		if (units.size() == 1) {
			// no alternatives
			showNoAlternativesMessage();
		} else if (units.size() > 0) {
			showPicker(units);
		} else {
			showNoMUsMessage();
		}
	}

	private void showPicker(ArrayList<ComboItem> units) {
		AppCompatActivity activity = SFA.getActivity();
		// With no current activity the method returns quietly, so no picker opens and
		// triggerOnFinished is never reached.
		if (activity == null) {
			return;
		}

		String title = Localization.INSTANCE.translate("Επιλέξτε μονάδα μέτρησης");
		ComboPickerFragment fragment = ComboPickerFragment.getInstance(title, units);
		// Every item built by getMUsFromDB is an MUInfo, so the type check only guards against
		// other ComboItem kinds.
		fragment.setOnValuePickedListener(item -> {
			if (item instanceof MUInfo) {
				processSelectedMU((MUInfo) item);
			}
		});

		FragmentManager fm = activity.getSupportFragmentManager();
		fragment.show(fm);
	}

	private void showNoMUsMessage() {
		BaseActivity.ShowMessage("No measurement unit available.");
	}

	private void showNoAlternativesMessage() {
		BaseActivity.ShowMessage("No alternative measurement units.");
	}

	/**
	 * Any failure while opening or reading the database is reported, and the units read so far are
	 * returned. An empty result then leads execute to the "no measurement unit" message.
	 */
	private ArrayList<ComboItem> getMUsFromDB() {
		ArrayList<ComboItem> units = new ArrayList<>();
		try {

			MainDBHelper dbHelper = SFA.getDBHelper();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(getMUQuery(), null);

			while (cursor.moveToNext()) {
				MUInfo record = new MUInfo();
				// getColumnIndexOrThrow throws if a column is missing, which lands in the catch
				// below.
				record.id = cursor.getString(cursor.getColumnIndexOrThrow("MeasurementUnitId"));
				record.code = cursor.getString(cursor.getColumnIndexOrThrow("Code"));
				record.description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
				record.decimals = cursor.getInt(cursor.getColumnIndexOrThrow("Decimals"));
				record.groupID = cursor.getString(cursor.getColumnIndexOrThrow("MeasurementGroupId"));
				units.add(record);
			}

			cursor.close();
			db.close();
			dbHelper.close();
		} catch (Exception e) {
			ErrorReporter.reportError(e);
		}

		return units;
	}

	/**
	 * A null or empty group id is replaced by "-", so the query then matches only units whose
	 * group id is literally "-". sqlEscapeString quotes and escapes the value, e.g. G1 becomes
	 * WHERE MeasurementGroupId='G1'.
	 */
	protected String getMUQuery() {
		String groupID = mData.getString(getMUGroupColumn());
		groupID = TextUtils.isEmpty(groupID) ? "-" : groupID;
		return "SELECT * FROM MeasurementUnits WHERE MeasurementGroupId=" + DatabaseUtils.sqlEscapeString(groupID);
	}

	/**
	 * The id and code are changed through the store, and mRequiresRefresh is set before
	 * triggerOnFinished so that whoever handles the finish sees it.
	 */
	protected void processSelectedMU(MUInfo mu) {
		mStore.change(mData, getMUIdColumn(), mu.getID());
		mStore.change(mData, getMUCodeColumn(), mu.getCode());
		mRequiresRefresh = true;
		triggerOnFinished();
	}

	/**
	 * muIndex 1, 2 and 3 map to the A, B and C columns, and any other value gives an empty column
	 * name. This helper and the two below must keep the same mapping.
	 */
	private String getMUGroupColumn() {
		if (mCommand.muIndex == 1)
			return "MeasurementGroupAId";
		else if (mCommand.muIndex == 2)
			return "MeasurementGroupBId";
		else if (mCommand.muIndex == 3)
			return "MeasurementGroupCId";
		else
			return "";
	}

	private String getMUIdColumn() {
		if (mCommand.muIndex == 1)
			return "MeasurementUnitAId";
		else if (mCommand.muIndex == 2)
			return "MeasurementUnitBId";
		else if (mCommand.muIndex == 3)
			return "MeasurementUnitCId";
		else
			return "";
	}

	private String getMUCodeColumn() {
		if (mCommand.muIndex == 1)
			return "MeasurementUnitACode";
		else if (mCommand.muIndex == 2)
			return "MeasurementUnitBCode";
		else if (mCommand.muIndex == 3)
			return "MeasurementUnitCCode";
		else
			return "";
	}

}
