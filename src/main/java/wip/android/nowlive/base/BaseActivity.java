/*
 * Base activity that locks screens to sensor portrait, tracks whether it is in the foreground, and
 * holds back UI work until it is. callWhenResumed runs a task on the UI thread at once while
 * resumed; otherwise it stores the task, and onResume runs and clears it. showUpdateAvailableInfo
 * builds its update prompt through that path, so the prompt only appears once the activity is
 * resumed. The showDialog overloads wrap InfoDialog fragments and use one shared tag unless a tag
 * is passed.
 */
package wip.android.nowlive.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import wip.android.nowlive.R;
import wip.android.nowlive.util.ActivityIntentUtils;
import wip.android.nowlive.util.InfoDialog;

public class BaseActivity extends AppCompatActivity {

  /**
   * Default fragment tag for info dialogs, prefixed with this class name.
   */
  private static final String INFO_DIALOG_TAG = BaseActivity.class.getName() + "#INFO_DIALOG_TAG";

  private boolean mResumed;
  /**
   * Holds a single pending task, so a later callWhenResumed while paused replaces an earlier one
   * and only the last one runs.
   */
  private Runnable mCallWhenResumed;
  /**
   * Set in onDestroy and read by isDestroyed on API levels below 17, where the framework method
   * does not exist.
   */
  private boolean mDestroyed;
  /**
   * Last update dialog built, kept so showUpdateAvailableInfo does not stack a second copy while
   * one is visible.
   */
  private MaterialDialog mUpdateDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
  }

  @Override protected void onResume() {
    super.onResume();
    mResumed = true;

    // Runs after super.onResume and mResumed is set, then clears the task so it fires only once.
    if (mCallWhenResumed != null) {
      runOnUiThread(mCallWhenResumed);
      mCallWhenResumed = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cleared after pause, so tasks that arrive while in the background are deferred.
    mResumed = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    mDestroyed = true;
  }

  @Override
  public boolean isDestroyed() {
    // API 17 and later ask the framework; older devices fall back to the flag kept in onDestroy.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? super.isDestroyed() : mDestroyed;
  }

  protected void callWhenResumed(Runnable runnable) {
    if (mResumed) {
      // On the UI thread, runOnUiThread runs the task immediately; from another thread it is
      // posted.
      runOnUiThread(runnable);
    } else {
      mCallWhenResumed = runnable;
    }
  }

  protected void showUpdateAvailableInfo() {
    // The check runs at call time, so two calls while paused both pass it, but the second deferred
    // task replaces the first.
    if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
      callWhenResumed(new Runnable() {
        @Override
        public void run() {
          final MaterialDialog.Builder builder = new MaterialDialog.Builder(BaseActivity.this);
          // Not cancelable, so the user must pick a button; both choices finish this activity.
          builder.backgroundColorRes(R.color.windowBackgroundColor)
              .contentColorRes(R.color.text_color_dark)
              .content(R.string.update_available)
              .positiveText(R.string.txt_ok)
              .negativeText(R.string.txt_cancel)
              .cancelable(false)
              .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                  finish();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                  final Intent intent = ActivityIntentUtils.getAppMarketIntent(BaseActivity.this);
                  // The store intent may have no handler; the failure is ignored and the activity
                  // still finishes.
                  try {
                    startActivity(intent);
                  } catch (ActivityNotFoundException ignored) {
                  }
                  finish();
                }
              });
          mUpdateDialog = builder.show();
        }
      });
    }
  }

  public void showDialog(String text) {
    InfoDialog dialog = InfoDialog.newInstance(text);
    dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
  }

  public void showDialog(String text, boolean terminate, boolean cancelable) {
    showDialog(text, terminate, cancelable, INFO_DIALOG_TAG);
  }

  /**
   * Terminate and cancelable are passed to the dialog; the tag lets callers find or tell apart
   * several dialogs.
   */
  public void showDialog(String text, boolean terminate, boolean cancelable, String tag) {
    InfoDialog dialog = InfoDialog.newInstance(text, terminate);
    dialog.setCancelable(cancelable);
    dialog.show(getFragmentManager(), tag);
  }

  /**
   * The callback receives the dialog's button presses, and the default tag is used.
   */
  public void showDialog(String text, boolean cancelable, MaterialDialog.ButtonCallback callback) {
    InfoDialog dialog = InfoDialog.newInstance(text);
    dialog.setCancelable(cancelable);
    dialog.setButtonCallback(callback);
    dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
  }

}
