/*
 * Template activity: onCreate inflates the layout from getLayoutResId, then looks up an optional
 * toolbar and progress bar, then calls onPostSetContentView so subclasses bind views after the
 * content exists. A toolbar with id toolbar becomes the support action bar with a logo and no
 * title.
 */
package wip.android.nowlive.base;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import wip.android.nowlive.R;

public abstract class BaseToolbarActivity extends BaseActivity {

  private Toolbar mToolbar;
  private ProgressBar mProgress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int resId = getLayoutResId();
    // A zero or negative id skips setContentView; the lookups below then find nothing unless
    // content was set earlier.
    if (resId > 0) {
      setContentView(resId);
    }

    setupToolbar();

    onPostSetContentView();
  }

  private void setupToolbar() {
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    if (mToolbar != null) {
      setSupportActionBar(mToolbar);
      mToolbar.setLogo(R.drawable.logo_nav);
      // The title is hidden so only the logo shows.
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    mProgress = (ProgressBar) findViewById(R.id.progress_bar);
  }

  public Toolbar getToolbar() {
    return mToolbar;
  }

  public void toggleProgressVisibility(boolean visible) {
    // Does nothing when the layout has no progress_bar; hiding uses GONE, so the bar takes no
    // layout space.
    if (mProgress != null) {
      int visibility = visible ? View.VISIBLE : View.GONE;
      mProgress.setVisibility(visibility);
    }
  }

  public abstract int getLayoutResId();
  public abstract void onPostSetContentView();
}
