/*
 * Hosts AddCreditCardFragment and reacts to its AddCardCallback events. The progress bar is shown
 * when the request goes out and hidden on success or error, and each outcome is reported in an
 * info dialog. A successful add sets RESULT_OK but leaves the screen open; skipping sets RESULT_OK
 * and finishes.
 */
package wip.android.nowlive.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.util.InfoDialog;

public class AddCreditCardActivity extends BaseToolbarActivity implements AddCreditCardFragment.AddCardCallback {
    private static final String INFO_DIALOG_TAG = AddCreditCardActivity.class.getName() + "#INFO_DIALOG_TAG";

    private ProgressBar mProgress;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_add_credit_card;
    }

    @Override
    public void onPostSetContentView() {
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public void error(String errorMessage) {
        setProgressVisibility(false);
        showMessage(errorMessage);
    }

    @Override
    public void success() {
        setProgressVisibility(false);
        showMessage(getString(R.string.txt_card_added));
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void requestSent() {
        setProgressVisibility(true);
    }

    @Override
    public void skipStep() {
        onNextStep();
    }

    private void showMessage(String message) {
        InfoDialog dialog = InfoDialog.newInstance(message);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar gives up its layout space.
     */
    private void setProgressVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        mProgress.setVisibility(visibility);
    }

    private void onNextStep() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
