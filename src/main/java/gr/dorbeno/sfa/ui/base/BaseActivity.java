package gr.dorbeno.sfa.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Consumer;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.ui.AppTheme;
import gr.dorbeno.sfa.main.ScanActivity;
import gr.dorbeno.sfa.ui.base.functionalities.ErrorReceiverFunctionality;
import gr.dorbeno.sfa.ui.base.functionalities.FunctionalityManager;
import gr.dorbeno.sfa.ui.base.functionalities.loading.LoadingIndicationFunctionality;
import gr.dorbeno.sfa.ui.base.functionalities.loading.LoadingIndicationHandler;
import gr.dorbeno.sfa.ui.loading.LoadingIndicator;
import gr.dorbeno.sfa.utils.UIUtils;

/**
 * Abstract class to provide common parents fuctionality to all activities.
 */
public abstract class BaseActivity extends AppCompatActivity implements ErrorReceiverFunctionality.ErrorListener, LoadingIndicationFunctionality.LoadingStateListener {

  /**
   * Indicate if the activity is visible.
   */
  protected static boolean isVisible = false;

  /**
   * Show a message it current activity if it exists.
   *
   * @param msg The message.
   */
  public static void ShowMessage(String msg) {
    if (SFA.getActivity() != null) {
      UIUtils.showMessage(SFA.getActivity(), msg);
    }
  }

  /**
   * Show a message it current activity if it exists.
   *
   * @param msgRes The message resource id.
   */
  public static void ShowMessage(int msgRes) {
    if (SFA.getActivity() != null) {
      ShowMessage(SFA.getActivity().getString(msgRes));
    }
  }

  /**
   * Show a message it current activity if it exists.
   *
   * @param title the title of the message.
   * @param msg The message.
   */
  public static void ShowMessage(String title, String msg) {
    if (SFA.getActivity() != null) {
      UIUtils.showMessage(SFA.getActivity(), title, msg);
    }
  }
  // Barcode/camera ----------------------------------------
  public static int CAMERA_PERMISSION = 9595;
  /**
   * Request code passed to startActivityForResult when scanning; onActivityResult only delivers a
   * barcode while the pending request was made with this id.
   */
  public static int BARCODE_SCAN = 10105;

  /**
   * Two back presses count as an exit only if the second comes less than this many milliseconds
   * after the first.
   */
  private static final int TIME_INTERVAL = 2000; // max milliseconds between two back presses to exit
  private static long last_time_back_button_pressed; // time back button  was last pressed
  /**
   * Functionalities connected to the {@link BaseActivity} life cycle.
   */
  protected FunctionalityManager mFunc;
  /**
   * Only one pending barcode request is kept; a newer request replaces the consumer of an older
   * one.
   */
  private Pair<Integer, Consumer<String>> barcodeRequest;
  private int mCurrentThemeResId = -1;
  private LoadingIndicationHandler mLoadingHandler;
  private Pair<Integer, Runnable> permissionRequest;

  /**
   * Applies the current theme and creates the activity.
   *
   * @param savedInstanceState The saved instance state
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate so the views are inflated with it; the id is
    // kept to detect a theme change on resume.
    mCurrentThemeResId = AppTheme.getCurrentTheme();
    setTheme(mCurrentThemeResId);

    super.onCreate(savedInstanceState);

  }

  /**
   * Created lazily, so activities that never enable a functionality have no manager and
   * onResume/onPause skip it.
   */
  protected FunctionalityManager getFunctionalityManager() {
    if (mFunc == null) {
      mFunc = new FunctionalityManager(this);
    }
    return mFunc;
  }

  @Override
  public void onResume() {
    // Registered before anything else so static helpers such as ShowMessage reach this activity
    // during resume.
    SFA.setActivity(this);
    if (mFunc != null) {
      mFunc.resumeFunctionalities();
    }
    super.onResume();

    // The theme changed while this activity was in the background; recreate so onCreate applies
    // the new one.
    if (mCurrentThemeResId != AppTheme.getCurrentTheme()) {
      recreate();
    }
    resumeFinished();
    isVisible = true;
  }

  /**
   * If overriding onResume be sure you call super first!
   * <p>
   * This is the last thing executed from onResume so you can do stuff without worrying about
   * if onResume had finished or not.
   */
  protected void resumeFinished() {
    // Clears any loading indication left over from a previous screen.
    LoadingIndicator.setLoading("", false);
  }

  @Override
  public void onPause() {
    if (mFunc != null) {
      mFunc.pauseFunctionalities();
    }
    super.onPause();
    isVisible = false;
    // Only clears the static reference if it still points here, so a newer activity that already
    // resumed is not unset.
    clearCurrentActivity();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    clearCurrentActivity();
  }

  /**
   * Clear the static current activity in {@link SFA} if it is this activity.
   */
  private void clearCurrentActivity() {
    if (SFA.getActivity() == this) {
      SFA.setActivity(null);
    }
  }

  @Override
  public void onErrorOccurred(String errorMessage) {
    // What should we do with an error when receiver is unregistered?
    SFA.showToast(errorMessage, Toast.LENGTH_LONG);
  }

  @Override
  public void onUserMessage(String errorMessage) {
    SFA.showToast(errorMessage, Toast.LENGTH_LONG);
  }

  @Override
  public void onLoadingStateChanged(boolean loading) {
    if (mLoadingHandler == null) {
      mLoadingHandler = new LoadingIndicationHandler(getRootViewGroup());
    }
    mLoadingHandler.setLoading(loading);
  }

  /**
   * Return the root viewgroup of the activity.
   *
   * @return The root view group.
   */
  public ViewGroup getRootViewGroup() {
    // Assumes setContentView was called; the first child of the content frame is the layout root,
    // and this fails if there is none.
    return (ViewGroup) (((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a result whose requestCode matches the pending barcode request goes to its consumer,
    // and the request is cleared first; a missing extra gives an empty string.
    if (barcodeRequest != null && barcodeRequest.first == BARCODE_SCAN && barcodeRequest.first == requestCode) {
      final Consumer<String> task = barcodeRequest.second;
      barcodeRequest = null;
      String result = "";
      if (data != null && data.getStringExtra("barcode") != null) {
        result = data.getStringExtra("barcode");
      }
      task.accept(result);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // The request is cleared before running the task so a repeated result cannot run it twice; a
    // denial just drops it.
    if (permissionRequest != null && permissionRequest.first == requestCode) {
      final Runnable task = permissionRequest.second;
      permissionRequest = null;

      // Only the first permission is checked, matching requestPermission, which always asks for
      // one.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // permission granted.
        if (task != null) {
          task.run();
        }
      }
    }
  }

  /**
   * Only one permission request is tracked; a second call before the result replaces the first
   * task.
   */
  public void requestPermission(String permName, int permId, Runnable grantedTask) {
    permissionRequest = Pair.create(permId, grantedTask);
    ActivityCompat.requestPermissions(this, new String[]{permName}, permId);
  }

  public void requestBarcode(Context context, int requestId, Consumer<String> task) {
    barcodeRequest = Pair.create(requestId, task);
    Intent barcodeScanIntent = new Intent(context, ScanActivity.class);
    startActivityForResult(barcodeScanIntent, requestId);
  }

  public static boolean exitApp() {
    // Example: first press at t=10000 stores 10000; a press at t=11500 returns true, one at
    // t=12500 returns false and restarts the window.
    if (last_time_back_button_pressed + TIME_INTERVAL > System.currentTimeMillis()) { // check if user pressed the back button within the TIME_INTERVAL
      return true;
    } else {
      last_time_back_button_pressed = System.currentTimeMillis(); // reset the time the button was pressed
    }
    return false;
  }
}
