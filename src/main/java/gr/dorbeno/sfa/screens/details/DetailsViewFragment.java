/*
 * Shows a DetailsView form described by the definition at a path and keeps its data row in sync.
 * Arguments go into a bundle in newInstance and are read once, on the first onCreateView. Each
 * onResume runs refreshViewData: the command is built off the UI thread, and the resulting row is
 * then given to the view on the UI thread. Later widget edits go to three places: the
 * InitialValueChangedListener, a FragmentMediator activity, and widgets that reference the edited
 * value. mDataRow is shared by the background load, onValueChanged, updateData and updateValues.
 */
package gr.dorbeno.sfa.screens.details;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.MultiViewEntity;
import gr.dorbeno.sfa.commands.appcommands.details.DetailsCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.base.BaseFragment;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.data.DetailsData;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.BarcodeItemWidget;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.data.DataManager;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailsViewFragment extends BaseFragment implements DetailsView.DetailsDataListener {


    /**
     * Bundle keys written by newInstance and read back by getParams.
     */
    private static final String PARAM_PATH = "PARAM_PATH";
    private static final String PARAM_ROW = "PARAM_ROW";
    private static final String PARAM_IN_DOCUMENT = "PARAM_IN_DOCUMENT";
    private static final String PARAM_COMMAND_PARAMS = "PARAM_COMMAND_PARAMS";

    private static final String TAG = "DetailsViewFragment";
    /**
     * Cached root view; onCreateView inflates and reads arguments only while it is null, so later
     * calls return the same view tree.
     */
    View mView;
    private DetailsView mDetailsView;
    private ProgressBar mProgressBar;

    private String mFilePath;
    private ArrayList<PassedParamForCommand> mParams;
    private boolean mInDocument;
    private DetailsData mData;
    private InitialValueChangedListener mListener;
    /**
     * Current row of values: seeded from arguments, replaced by loads and updateData, merged by
     * updateValues and edited column by column in onValueChanged.
     */
    private CursorRow mDataRow;

    public static DetailsViewFragment newInstance(String documentPath, CursorRow row, ArrayList<PassedParamForCommand> passedParams) {
        return newInstance(documentPath, row, passedParams, false);
    }

    /**
     * The row is stored as its getData() map and rebuilt in getParams; a null row or null params
     * are left out, so the matching fields stay null.
     */
    public static DetailsViewFragment newInstance(String documentPath, CursorRow row, ArrayList<PassedParamForCommand> passedParams, boolean inDocument) {
        DetailsViewFragment fragment = new DetailsViewFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_PATH, documentPath);
        args.putBoolean(PARAM_IN_DOCUMENT, inDocument);
        if (row != null) args.putSerializable(PARAM_ROW, row.getData());
        if (passedParams != null) args.putParcelableArrayList(PARAM_COMMAND_PARAMS, passedParams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mView and mDataRow, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_details_view, container, false);
            // Arguments are read only alongside the first inflate.
            getParams();

            mDetailsView = mView.findViewById(R.id.details_view_detail_view);
        }
        if (mInDocument) setRetainInstance(true);
        return mView;


    }

    /**
     * Shows the loading bar, then on a background thread builds the command and, for a
     * DetailsCommand, fills a DataManager from its entity. On the UI thread it hands mDataRow to
     * the listener and the view and hides the bar. It then sets the definition on the first load;
     * on later loads it pushes the row only when not in a document and the definition asks for
     * refresh.
     */
    public void refreshViewData() {
        setupLoadingBar();

        AsyncThread.Start((context) -> {
            try {
                // A thrown error is reported and the UI step still runs with whatever mDataRow
                // already holds.
                AppCommand command = CommandFactory.createCommand(mFilePath, mParams);

                if (command instanceof DetailsCommand) {
                    DataManager data = new DataManager();
                    MultiViewEntity entity = ((DetailsCommand) command).entity;
                    if (entity != null)
                        entity.fillDataManager(mView.getContext(), data);

                    // If the command is not a DetailsCommand, or its entity gives no row and one was given,
                    // mDataRow keeps its previous value.
                    if (mDataRow == null || !data.getDataRow().isEmpty()) mDataRow = data.getDataRow();
                }


            } catch (Exception e) {
                ErrorReporter.reportError(e, true, true);
            }
            context.runOnUi(() -> {
                try {
                    // With a null or blank path the listener and the view get no initial data.
                    if (!StringExtKt.isNullOrBlank(mFilePath)) {
                        // The listener sees the row before the view receives it.
                        if (mListener != null)
                            mListener.editInitialDetailData(mDataRow);

                        mDetailsView.setInitialData(mDataRow);
                        mDetailsView.setDataListener(this);
                    }
                    if (mProgressBar != null)
                        mProgressBar.setVisibility(View.GONE);

                    // A non-null definition means an earlier load already set it up, so only data
                    // is pushed after that.
                    if (mDetailsView.getDefinition() == null) {
                        mDetailsView.setDefinition(mFilePath, mParams);
                    } else if (!mInDocument && mDetailsView.getDefinition().getShouldRefreshForChanges()) {
                        mDetailsView.updateData(mDataRow);
                    }
                } catch (Exception ignore) {
                } finally {
                    // In finally so readiness is signalled even when the UI step throws and the
                    // error is swallowed.
                    notifyReady();
                }

            });


        });
    }

    private void setupLoadingBar() {
        // Shown as indeterminate until the UI step of refreshViewData hides it.
        mProgressBar = mView.findViewById(R.id.details_view_loading_bar);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViewData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Each field is set only when its key is present, so missing keys leave null or false.
     */
    private void getParams() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(PARAM_PATH)) {
                mFilePath = args.getString(PARAM_PATH);
            }
            if (args.containsKey(PARAM_IN_DOCUMENT)) {
                mInDocument = args.getBoolean(PARAM_IN_DOCUMENT);

            }

            if (args.containsKey(PARAM_COMMAND_PARAMS)) {
                mParams = args.getParcelableArrayList(PARAM_COMMAND_PARAMS);
            }
            if (args.containsKey(PARAM_ROW)) {
                mDataRow = new CursorRow();
                // The bundle map is copied into a new HashMap before being put into a fresh
                // CursorRow.
                mDataRow.put(new HashMap<>((HashMap<String, Object>) args.getSerializable(PARAM_ROW)));
            }
        }
    }

    public DetailsView getDetailView() {
        return mDetailsView;
    }

    /**
     * Stores data. When notify is set and data is non-null, it writes each widget's current value
     * into it under the definition's data name and tells the mediator. Values are stringified with
     * String.valueOf, and null stays null. A failing widget is reported and the loop goes on to
     * the next.
     */
    public void setDetailsData(DetailsData data, boolean notify) {
        mData = data;

        if (notify && data != null) {
            for (DetailItemWidget widget : mDetailsView.getWidgets()) {
                try {
                    String name = widget.getDefinition().data;
                    String value = widget.getValue() != null ? String.valueOf(widget.getValue()) : null;
                    mData.set(name, value, widget.getDefinition());
                    notifyFragmentMediator(name, value);

                } catch (Exception e) {
                    ErrorReporter.reportError(e, true, true);
                }

            }
        }

    }

    @Override
    public void onValueChanged(DetailItemWidget widget, String name, String value) {

        // The listener hears the change only when it differs from a non-null initialValue or the
        // widget has changed before; setting a widget to its own initial value first time is not
        // reported.
        if ((widget.getDefinition().initialValue != null && !widget.getDefinition().initialValue.equals(value)) || widget.hasChangedAtLeastOnce) {
            if (mListener != null) {
                mListener.onValueChanged(widget, name, value);
            }
        }
        // The mediator is notified for every change, whatever the check above decided.
        notifyFragmentMediator(name, value);
        if (mData != null) {
            mData.set(name, value, widget.getDefinition());

            // Other widgets whose referenceValue equals this data name get the new value, e.g. a
            // widget referencing "Code" is updated when the "Code" widget changes.
            String currentDataName = widget.getDefinition().data;
            //automatic referencing
            for (DetailItemWidget w : mDetailsView.getWidgets()) {
                String referencedName = w.getDefinition().referenceValue;
                if (!TextUtils.isEmpty(referencedName) && referencedName.equals(currentDataName)) {
                    w.onReferencedValueChanged(value);
                }
            }
            // The value is written into the row under the trimmed column name, and the row is then
            // given back to the view as its initial data.
            String column = DataBindingResolver.trimColumn(name);
            mDataRow.put(column, value);
            mDetailsView.setInitialData(mDataRow);

        }
    }


    @Override
    public void onComboContentsChangedBecauseOfBinding(String newValue, DetailItemWidget widget) {
        if (mListener != null)
            mListener.onComboContentsChangedBecauseOfBinding(newValue, widget);
    }

    /**
     * Replaces the row outright and pushes it to the view if the view exists yet.
     */
    public void updateData(CursorRow data) {
        mDataRow = data;
        if (mDetailsView != null) {
            mDetailsView.updateData(data);
        }
    }

    /**
     * The view gets only the given values; the stored row is a copy on first call and a merge with
     * the existing row after that.
     */
    public void updateValues(CursorRow data) {
        if (mDetailsView != null) mDetailsView.updateValues(data);
        if (mDataRow == null) mDataRow = data.copy();
        else mDataRow = mDataRow.mergeWith(data);
    }


    public void setValueChangedListener(InitialValueChangedListener listener) {
        mListener = listener;
    }

    public void setContext(Context context) {
        if (mDetailsView != null) mDetailsView.setContext(context);
    }

    /**
     * Routes a permission result to every widget whose definition name equals name; a null name is
     * ignored.
     */
    public void gotPermission(int requestCode, String name, String value, boolean success) {
        if (name == null) {
            return;
        }
        for (DetailItemWidget w : mDetailsView.getWidgets()) {
            if (name.equals(w.getDefinition().name)) {
                w.gotPermission(requestCode, value, success);
            }
        }
    }

    /**
     * Only barcode widgets whose definition name equals barcodeType receive the scan result.
     */
    public void gotBarcode(String barcodeType, String result) {
        for (DetailItemWidget w : mDetailsView.getWidgets()) {
            if (w instanceof BarcodeItemWidget && barcodeType.equals(w.getDefinition().name)) {
                ((BarcodeItemWidget) w).barcodeResult(result);
            }
        }
    }

    private void notifyFragmentMediator(String nameKey, String value) {
        // requireActivity throws IllegalStateException when the fragment is not attached; only a
        // FragmentMediator activity is told.
        FragmentActivity activity = requireActivity();
        if (activity instanceof FragmentMediator)
            ((FragmentMediator) activity).valueChanged(nameKey, value);
    }

    public interface InitialValueChangedListener {
        void onValueChanged(DetailItemWidget widget, String name, String value);

        void onComboContentsChangedBecauseOfBinding(String newValue, DetailItemWidget widget);

        void editInitialDetailData(CursorRow dataRow);
    }


}
