package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ToastItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.utils.StringUtils;
import gr.dorbeno.sfa.utils.ValueUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryUtils;

/**
 * <p>ToastItemWidget or Message.</p>
 * Displays a message on the screen.
 */
public class ToastItemWidget extends DetailItemWidget {
	private boolean changedByUser = false;
	/**
	 * The initial value that was shown, when the definition supplied one.
	 */
	private String mSetInitialValue;
	protected final ToastItemDefinition mDefinition;


	public ToastItemWidget(Context context, ToastItemDefinition definition, CursorRow row, DetailsView container) {
		super(context, row, container);

		mDefinition = definition;
		initialize();
	}


	@Override
	public ItemDefinition getDefinition() {
		return mDefinition;
	}


	protected void initialize() {
		setInitialValue();
		setReadOnly(mDefinition.isReadOnly);
	} //end of initialize()


	@Override
	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
	}


	/**
	 * Sets initial value to the field if supplied. If not then queries for field value
	 */
	private void setInitialValue() {
		if (!StringUtils.isNullOrEmpty(mDefinition.initialValue)) {   // Check for supplied InitialValue
			String value = DataBindingResolver.resolve(mDefinition.initialValue, new RowColumnBrowser(mContextRow), "");
			showMessage(value);
			mSetInitialValue = value;
		} else {
			// ask the database
			setValue();
		}

		initialized(); //Let the value handler know initialization has finished
	} //end of setInitialValue()


	private void setValue() {
		String dataCol = DataBindingResolver.trimColumn(mDefinition.data); //trim all but the column
		if (mContextRow.contains(dataCol)) {
			String value = DataBindingResolver.resolve(mDefinition.data, new RowColumnBrowser(mContextRow), "");
			showMessage(value);
		}
	} //end of setValue()

	@Override
	public String getDataColumn() {
		return mDefinition.data;
	}

	@Override
	public void setValue(String value) {
		showMessage(value);
	}

	private void showMessage(String message) {
		if (!message.trim().equals("") && SFAApplication.getSettings().getToastToggle()) {
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void updateViewId(int viewId) {
		
	} //end of updateViewId()


	@Override
	public void updateData(CursorRow row) {
		super.updateData(row);
		setValue();
	} //end of updateData()


	@Override
	public void fillActionExecutorValues() {
		super.fillActionExecutorValues();
	}


	/** Is this widget's value (or lack there of) bound to the supplied
	 * widget.
	 *
	 * @param widget Is the supplied widget a possible parent of this one which defines this widget's value.
	 * @return True if the current widget's value is defined by the supplied or false otherwise.
	 */
	@Override
	public boolean isBoundToWidget(DetailItemWidget widget) {
		return mDefinition.bindingParentItem != null && mDefinition.bindingParentItem.equals(widget.getName());
	}


	@Override
	public void onBoundWidgetValueChanged(DetailItemWidget widget, String newValue) {
		//recalculate the message from the calculation query
		if (!TextUtils.isEmpty(mDefinition.calculationQuery ) && (!mDefinition.ignoreCalcAfterChange || !changedByUser)) {
			LogCat.log("ToastItemWidget", () -> "changed by user " + changedByUser);
			String result = "";
			try {
				String query = QueryUtils.resolveQuery(mDefinition.calculationQuery.replace("{$value}", newValue));
				result = new SingleLineQueryResult().executeQuery(query).getString();
			}
			catch (Exception ex) { }
			setValue(result);
		}

		if (!TextUtils.isEmpty(mDefinition.requiredbind)) {
            boolean isRequired = ValueUtils.getBool(newValue);
            getDefinition().isRequired = isRequired;
            if (((String)getValue()).length() == 0) setRequired(isRequired);
        }
	}

	@Override
	public void clearValue() {

	}


	@Override
	protected int getLayoutId() {
		return R.layout.view_detailitem_text;
	}


	@Override
	public Object getValue() {
		return "";
	}
}
