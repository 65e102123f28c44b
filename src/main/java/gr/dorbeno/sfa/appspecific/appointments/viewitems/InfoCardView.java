/*
 * Dashboard item that reads a card definition file at mItem.filePath with mParams, parses it with
 * InfoCommandParser, and adds one InfoCardItemView per item definition to the inflated linear
 * layout. Each row's text comes from its data binding, resolved against mContextRow. updateUI
 * resolves the text again on refresh. onClick dispatches on the row's actionType to a status
 * picker, a map intent, a phone call, an email intent, a browser intent or a configured command.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.appspecific.appointments.handlers.ActivityStatus;
import gr.dorbeno.sfa.appspecific.appointments.handlers.AppointmentHandler;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.parsers.infocard.DetailInfoDefinition;
import gr.dorbeno.sfa.commands.parsers.infocard.InfoCommandParser;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.details.InfoCardViewDefinition;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.actions.DetailActionExecutor;
import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;
import gr.dorbeno.sfa.ui.views.combopicker.ComboPickerFragment;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class InfoCardView extends AppointmentItemView implements View.OnClickListener {

    private LinearLayout mLinearLayout;
    private ArrayList<InfoCardItemView> mItemViews;

    public InfoCardView(Context context, AttributeSet attrs) {
        super(context, null, null, attrs);
        initialize();
    }

    public InfoCardView(Context context, DashboardItem item, DashboardCommand dashboardCommand, ArrayList<PassedParamForCommand> params) {
        super(context, item, dashboardCommand, params);

        initialize();
    }

    public InfoCardView(Context context, DashboardItem item, DashboardCommand dashboardCommand, AttributeSet attrs) {
        super(context, item, dashboardCommand, attrs);

        initialize();
    }

    public InfoCardView(Context context, DashboardItem item, DashboardCommand dashboardCommand, AttributeSet attrs, int defStyleAttr) {
        super(context, item, dashboardCommand, attrs, defStyleAttr);

        initialize();
    }

    /**
     * Every constructor calls this; it inflates the card layout into this view and starts with no
     * rows.
     */
    private void initialize() {
        inflate(getContext(), R.layout.view_appointment_info, this);
        mLinearLayout = findViewById(R.id.view_appointment_info_card_linear);
        mItemViews = new ArrayList<>();
    }

    /**
     * Rows are built once, after the fragment has set the data. If parsing or building fails, the
     * exception is printed, and the card keeps the rows already added.
     */
    @Override
    public void onInitializationFinished() {
        try {

            // parse definition

            String xml = CommandFactory.getCommandFileText(mItem.filePath, mParams);
            XmlPullUtils pullUtils = new XmlPullUtils();
            pullUtils.createParser(xml);
            InfoCommandParser parser = new InfoCommandParser();
            parser.parse(pullUtils, mItem.filePath, mParams);
            InfoCardViewDefinition definition = parser.getmDefinition();


            RowColumnBrowser browser = new RowColumnBrowser(mContextRow);
            List<DetailInfoDefinition> itemDefinitions = definition.getmItemDefinitions();
            for (DetailInfoDefinition itemDefinition : itemDefinitions) {
                InfoCardItemView itemView = new InfoCardItemView(getContext());
                itemView.setDefinition(itemDefinition);
                // The icon is applied only here; later refreshes change only the text.
                itemView.updateUI(getItemText(browser, itemDefinition), itemDefinition.icon);
                // All rows share this view as their click listener; onClick casts the clicked view
                // back to InfoCardItemView.
                itemView.setOnClickListener(this);

                mItemViews.add(itemView);

                mLinearLayout.addView(itemView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the row's binding. Rows named date1 or date2 are shown as prettified date-times.
     * For date12 the value holds two comma-separated dates: when the second prettified text has
     * more than two space-separated tokens, every occurrence of its first token is removed. For
     * example, "A B C" becomes "B C", and the row reads "X Y Z - B C".
     */
    private String getItemText(RowColumnBrowser browser, DetailInfoDefinition itemDefinition) {
        String data = DataBindingResolver.resolve(itemDefinition.data, browser);
        if (itemDefinition.name.equals("date1") || itemDefinition.name.equals("date2")) {
            data = DateTimeUtils.prettify(DateTimeUtils.getDateFromText(data), DateTimeUtils.DateMode.DATETIME, getContext());
        } else if (itemDefinition.name.equals("date12")) {
            String[] split = data.split(",");
            String d1 = DateTimeUtils.prettify(DateTimeUtils.getDateFromText(split[0]), DateTimeUtils.DateMode.DATETIME, getContext());
            String d2 = DateTimeUtils.prettify(DateTimeUtils.getDateFromText(split[1]), DateTimeUtils.DateMode.DATETIME, getContext());
            String[] d1split = d1.split(" ");
            String[] d2split = d2.split(" ");
            d2 = d2split.length > 2 ? d2.replace(d2split[0], "").trim() : d2;
            data = String.format("%s - %s", d1, d2);
        }
        return data;
    }

    /**
     * Resolves each row's text again against the current mContextRow, using the definition stored
     * on the row, and rechecks its visibility.
     */
    @Override
    public void updateUI() {
        RowColumnBrowser browser = new RowColumnBrowser(mContextRow);
        for (InfoCardItemView view : mItemViews) {
            view.updateUI(getItemText(browser, view.getDefinition()));
        }
    }

    @Override
    public void onClick(View view) {
        InfoCardItemView itemView = (InfoCardItemView) view;
        DetailInfoDefinition definition = itemView.getDefinition();
        // Rows that are not actionable, and read-only rows, ignore clicks.
        if (!itemView.isActionable() || definition.isReadOnly) {
            return;
        }
        switch (definition.actionType) {
            case "appointment-status":
                // The row needs an ActivityId column to look up the available statuses.
                if (!mContextRow.contains("ActivityId")) {
                    return;
                }
                ArrayList<? extends ComboItem> statuses = AppointmentHandler.getActivityStatuses(getContext(), mContextRow.getString("ActivityId"));
                ComboPickerFragment.getInstance(null, new ArrayList<ComboItem>(statuses)).setOnValuePickedListener(comboItem -> {
                    // Replaces the handler set by the fragment with one that uses fixed column
                    // names. Its callback forwards to mListener, which in the fragment triggers a
                    // refresh.
                    mHandler = new AppointmentHandler(getContext(), () -> {
                        if (mListener != null) {
                            mListener.onDataChanged();
                        }
                    });
                    mHandler.setParams("ActivityId", "StatusClassId");
                    // The location is fetched first; setStatus runs inside the callback with the
                    // picked status, its status class and that location.
                    SFAApplication.getLocation((location, bundle) -> {
                        mHandler.setStatus(mContextRow, ((ActivityStatus) comboItem).statusID, ((ActivityStatus) comboItem).statusClassID, location);
                        return Unit.INSTANCE;
                    });
                }).show(((FragmentActivity) getContext()).getSupportFragmentManager());
                break;
            case "navigate":
                try {
                    if (!itemView.getTextAsString().trim().equals("")) {
                        // Latitude and longitude come from the definition's column bindings, and
                        // the query is the row text. For latitude 37.9, longitude 23.7 and text
                        // "Office", the URI is "geo:37.9,23.7?q=Office".
                        String latColumn = DataBindingResolver.resolve(definition.latColumn, new RowColumnBrowser(mContextRow));
                        String lngColumn = DataBindingResolver.resolve(definition.lngColumn, new RowColumnBrowser(mContextRow));

                        String address = itemView.getTextAsString();
                        double lat = NumberExtKt.doubleFromObject(latColumn);
                        double lng = NumberExtKt.doubleFromObject(lngColumn);
                        LatLng latLng = new LatLng(lat, lng);
                        String uriString = "geo:" + latLng.latitude + "," + latLng.longitude + "?q=" + address;
                        Uri navigationIntentUri = Uri.parse(uriString);//creating intent with latlng
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                        getContext().startActivity(mapIntent);
                    }
                } catch (ActivityNotFoundException anfe) {
                    // A missing map app gets its own message; any other failure is reported as is.
                    ErrorReporter.reportError(getContext().getString(R.string.no_map_app_found));
                } catch (Exception e) {
                    ErrorReporter.reportError(e);
                }
                break;
            case "phone":
                String phoneNo = itemView.getTextAsString();
                if (!phoneNo.trim().equals("")) {
                    // DetailActionExecutor returns false when the call could not be started, and
                    // that case is reported.
                    boolean success = DetailActionExecutor.callPhoneNumber(phoneNo, getContext());
                    if (!success) {
                        ErrorReporter.reportError(getContext().getString(R.string.no_phone_app_found));
                    }
                }
                break;
            case "email":
                String to = itemView.getTextAsString();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                // The recipient is the row's text.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this

                getContext().startActivity(intent);
                break;
            case "browser":
                String link = itemView.getTextAsString();
                if (!link.startsWith("https://") && !link.startsWith("http://")) {
                    link = "https://" + itemView.getTextAsString();
                }
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                getContext().startActivity(open);
            case "command":
                // Runs the configured action against mContextRow only when the row's text is
                // non-blank.
                if (definition.action != null && !itemView.getTextAsString().trim().equals("")) {
                    CommandExecutor.executeCommand(UIUtils.getActivity(this), definition.action, mContextRow);
                }
        }
    }
}
