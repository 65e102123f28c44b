/*
 * Shows current weather on a dashboard card. Coordinates are resolved from the dashboard item's
 * bindings against the context row, or taken from setLat and setLng. They are fetched through the
 * data manager off the UI thread, and the result is written into the card's text views on the UI
 * thread. While a fetch runs the progress bar shows; on success the data views appear, and on a
 * missing location or failed fetch displayMessage replaces them with a message. A tap on the card
 * either hands off to a GrantPermissionsListener, when requiresPermissions is set, or starts a new
 * fetch through retrieveWeatherInfo, the same path used by onInitializationFinished and updateUI.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.data.Result;
import gr.dorbeno.sfa.data.api.entities.WeatherInfo;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;
import gr.dorbeno.sfa.weather.WeatherLocationHandler;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * View for displaying weather information
 */

public class WeatherInfoView extends DashboardItemView implements View.OnClickListener {

    /**
     * Message code passed to displayMessage after a failed or empty fetch; unless it equals one of
     * the WeatherLocationHandler codes, it selects the internet-connection text.
     */
    private static final int REQUIRES_INTENET_PERMISSION = 0x110;
    /**
     * Optional; while it is null, a tap in permission mode does nothing.
     */
    private GrantPermissionsListener mListener;

    /**
     * Lets the caller set a custom permission handler on click
     */
    public interface GrantPermissionsListener {
        /**
         * Called from onClick only while requiresPermissions is true.
         */
        void onPermissionButtonClicked();
    }

    /**
     * Coordinates as text, passed unchanged to getWeatherInfoSync; if either is null,
     * retrieveWeatherInfo shows the no-location message instead of fetching.
     */
    private String lat, lng;
    private TextView mWeatherInfoCityTextView;
    private TextView mWeatherInfoTempTextView;
    private TextView mWeatherInfoDateTextView;
    private ProgressBar mWeatherInfoProgressBar;
    private TextView mWeatherIconTextView;
    private TextView mWeatherInfoDescriptionTextView;
    private TextView mWeatherSourceTextView;
    private TextView mWeatherMessageTextView;
    /**
     * Chooses what a tap on the card does: true hands off to mListener, false retries the fetch.
     */
    private boolean requiresPermissions = false;

    /**
     * Passes null for the dashboard item and command to the base class, so setLat and setLng are
     * the way to supply coordinates when mItem is null.
     */
    public WeatherInfoView(Context context, AttributeSet attrs) {
        super(context, null, null, attrs);
        initialize();
    }

    public WeatherInfoView(Context context, DashboardItem item, DashboardCommand command, ArrayList<PassedParamForCommand> commandButtons) {
        super(context, item, command, commandButtons);
        initialize();
    }

    /**
     * When mItem is set, retrieveWeatherInfo overwrites this with the resolved latitude binding.
     */
    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    /**
     * Inflates the card layout into this view and caches its children; both constructors call it
     * because every other method uses these view fields.
     */
    private void initialize() {
        inflate(getContext(), R.layout.list_item_weather, this);

        // set the listener on the card view
        CardView cardView = findViewById(R.id.view_appointment_weather_card);
        // The whole card is the tap target for both the permission hand-off and the retry.
        cardView.setOnClickListener(this);

        mWeatherInfoCityTextView = findViewById(R.id.weather_city);
        mWeatherInfoTempTextView = findViewById(R.id.weather_temperature);
        mWeatherInfoDescriptionTextView = findViewById(R.id.weather_description);
        mWeatherInfoDateTextView = findViewById(R.id.weather_time);
        mWeatherInfoProgressBar = findViewById(R.id.weather_progress);
        mWeatherIconTextView = findViewById(R.id.weather_icon);
        mWeatherMessageTextView = findViewById(R.id.weather_message);
        mWeatherSourceTextView = findViewById(R.id.weather_source);
        // The card starts in the loading state until the first fetch result or message replaces
        // it.
        mWeatherInfoProgressBar.setVisibility(View.VISIBLE);

        mWeatherSourceTextView.setText(Localization.INSTANCE.translate("Δεδομένα καιρού openweathermap.org"));

    }

    /**
     * Each call starts a new fetch, and every view change is posted through asyncContext.runOnUi
     * because Android views may only be touched on the UI thread.
     */
    public void retrieveWeatherInfo() {

        try {
            if (mItem != null) {
                // Bindings are resolved against the current context row and replace any values
                // from setLat and setLng; if resolution throws, the stack trace is printed and the
                // earlier values stay.
                lat = DataBindingResolver.resolve(mItem.latitude, new RowColumnBrowser(mContextRow));
                lng = DataBindingResolver.resolve(mItem.longitude, new RowColumnBrowser(mContextRow));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checked after resolution, so a binding that yields null also ends in the no-location
        // message.
        if (lat == null || lng == null) {
            displayMessage(WeatherLocationHandler.NO_LOCATION);
        } else {
            // run the network operation in a background thread
            AsyncThread.Start(asyncContext -> {
                // run the network operation
                Result<WeatherInfo> weatherInfoResult = SFAApplication.getDm().getWeatherInfoSync(lat, lng);
                // On an error result the internet-connection message is shown.
                if (weatherInfoResult.getHasError()) {
                    asyncContext.runOnUi(() -> displayMessage(REQUIRES_INTENET_PERMISSION));
                    return;
                }
                // handle the result
                final WeatherInfo weatherInfo = weatherInfoResult.getValue();

                //pass ui thread to update UI
                asyncContext.runOnUi(() -> {

                    // A result without an error can still carry no value; it is shown with the
                    // same message as a failed fetch.
                    if (weatherInfo == null) {
                        displayMessage(REQUIRES_INTENET_PERMISSION);
                    } else {
                        mWeatherInfoProgressBar.setVisibility(View.INVISIBLE);
                        mWeatherMessageTextView.setVisibility(View.INVISIBLE);

                        // Only the first entry of the weather list is used, for both the icon and
                        // the description.
                        String weatherIcon = weatherInfo.getWeather().get(0).getIcon();
                        getWeatherIcon(weatherIcon);

                        mWeatherIconTextView.setVisibility(View.VISIBLE);

                        mWeatherInfoCityTextView.setVisibility(View.VISIBLE);
                        mWeatherInfoCityTextView.setText(weatherInfo.getName());

                        mWeatherInfoDescriptionTextView.setVisibility(View.VISIBLE);
                        mWeatherInfoDescriptionTextView.setText(weatherInfo.getWeather().get(0).getDescription());

                        mWeatherSourceTextView.setVisibility(View.VISIBLE);

                        mWeatherInfoTempTextView.setVisibility(View.VISIBLE);
                        // Math.round rounds half up to a whole number, so 21.5 shows as "22 ℃" and
                        // 21.4 as "21 ℃".
                        String temperatureFormatted = Math.round(weatherInfo.getMain().getTemp()) + " ℃";
                        mWeatherInfoTempTextView.setText(temperatureFormatted);

                        // The timestamp is the device clock when the result is displayed, not a
                        // time from the weather data, written as day/month hour:minute.
                        FastDateFormat sdf = DateFormatCacher.getFastDateFormat("dd/MM HH:mm");
                        Date currentTime = new Date();
                        String dateFormatted = sdf.format(currentTime);

                        mWeatherInfoDateTextView.setVisibility(View.VISIBLE);
                        mWeatherInfoDateTextView.setText(dateFormatted);
                    }
                });
            });
        }
    }

    /**
     * Show the appropriate weather font icon according to the weather condition
     */
    private void getWeatherIcon(String weatherIcon) {
        // Sets both the weather font and the glyph string on the icon view, loading the font from
        // the assets on every call.
        Typeface weatherFont = Typeface.createFromAsset(getContext().getAssets(), "weathericons-regular-webfont.ttf");
        mWeatherIconTextView.setTypeface(weatherFont);

        // Default glyph: a code the switch does not list, for example "99x", keeps wi_01d, while
        // "10n" selects wi_10n.
        int weatherStringId = R.string.wi_01d;
        switch (weatherIcon) {
            case "01d":
                weatherStringId = R.string.wi_01d;
                break;
            case "01n":
                weatherStringId = R.string.wi_01n;
                break;
            case "02d":
                weatherStringId = R.string.wi_02d;
                break;
            case "02n":
                weatherStringId = R.string.wi_02n;
                break;
            case "03d":
                weatherStringId = R.string.wi_03d;
                break;
            case "03n":
                weatherStringId = R.string.wi_03n;
                break;
            case "04d":
                weatherStringId = R.string.wi_04d;
                break;
            case "04n":
                weatherStringId = R.string.wi_04n;
                break;
            case "09d":
                weatherStringId = R.string.wi_09d;
                break;
            case "09n":
                weatherStringId = R.string.wi_09n;
                break;
            case "10d":
                weatherStringId = R.string.wi_10d;
                break;
            case "10n":
                weatherStringId = R.string.wi_10n;
                break;
            case "11d":
                weatherStringId = R.string.wi_11d;
                break;
            case "11n":
                weatherStringId = R.string.wi_11n;
                break;
            case "13d":
                weatherStringId = R.string.wi_13d;
                break;
            case "13n":
                weatherStringId = R.string.wi_13n;
                break;
            case "50d":
                weatherStringId = R.string.wi_50d;
                break;
            case "50n":
                weatherStringId = R.string.wi_50n;
                break;
        }
        mWeatherIconTextView.setText(getContext().getString(weatherStringId));
    }

    @Override
    public void onInitializationFinished() {
        retrieveWeatherInfo();
    }

    @Override
    public void onClick(View v) {
        // Tap behavior follows the last value set by displayMessage or setRequiresPermissions.
        if (requiresPermissions) {
            // the error displayed is caused due to permissions
            // handle with any custom permission handler
            if (mListener != null) {
                mListener.onPermissionButtonClicked();
            }
        } else {
            // the error was caused for some other reason.
            // try to fetch the weather information again.
            hideWeatherInfoTextUI();
            // Restores the loading state before the new fetch, so neither the old message nor
            // stale data shows while it runs.
            mWeatherInfoProgressBar.setVisibility(View.VISIBLE);
            mWeatherMessageTextView.setVisibility(View.INVISIBLE);
            retrieveWeatherInfo();
        }
    }

    @Override
    public void updateUI() {
        retrieveWeatherInfo();
    }

    /**
     * Display various error messages when needed
     */
    public void displayMessage(int code) {
        // Only this branch changes requiresPermissions; the no-location and fallback branches keep
        // its current value, so their tap behavior follows whatever was set before.
        if (code == WeatherLocationHandler.REQUIRES_LOCATION_PERMISSION) {
            mWeatherMessageTextView.setText(Localization.INSTANCE.translate("Απαραίτητη χρήση τοποθεσίας. Πατήστε για να δώσετε δικαιώματα χρήσης τοποθεσίας"));
            requiresPermissions = true;
        } else if ( code == WeatherLocationHandler.NO_LOCATION) {
            mWeatherMessageTextView.setText(Localization.INSTANCE.translate("Δεν υπάρχει διαθέσιμη γεωγραφική τοποθεσία"));
        } else {
            // Fallback for any other code; retrieveWeatherInfo uses it after a failed or empty
            // fetch.
            mWeatherMessageTextView.setText(Localization.INSTANCE.translate("Απαιτείται σύνδεση στο διαδίκτυο. Ενεργοποιήστε τη σύνδεση και πατήστε για ενημερωση"));
        }
        // With the data views and the progress bar hidden, the message is the only weather view
        // left visible.
        hideWeatherInfoTextUI();
        mWeatherMessageTextView.setVisibility(View.VISIBLE);
        mWeatherInfoProgressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Set a custom permission handler
     */
    public void setPermissionListener(GrantPermissionsListener listener) {
        mListener = listener;
    }

    /**
     * Lets the host change tap behavior directly; false makes the next tap retry the fetch.
     */
    public void setRequiresPermissions(boolean bool) {
        requiresPermissions = bool;
    }

    /**
     * Hides every data view including the source label, but not the progress bar or the message,
     * whose visibility each caller sets itself.
     */
    private void hideWeatherInfoTextUI() {
        mWeatherSourceTextView.setVisibility(View.INVISIBLE);
        mWeatherInfoDescriptionTextView.setVisibility(View.INVISIBLE);
        mWeatherIconTextView.setVisibility(View.INVISIBLE);
        mWeatherInfoCityTextView.setVisibility(View.INVISIBLE);
        mWeatherInfoTempTextView.setVisibility(View.INVISIBLE);
        mWeatherInfoDateTextView.setVisibility(View.INVISIBLE);
    }
}
