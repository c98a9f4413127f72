/*
 * Shows and edits the signed-in user's profile. Fields are first filled from the user cached in
 * prefs, then refilled after fetchUserInfo gets fresh data, which also replaces the cache. Saving,
 * via the menu item or Go on the zip field, copies the fields into mUser and sends them; the
 * server's returned user then replaces mUser and the cache. Buttons open password change, the card
 * list in its manage flow and the address screen. Logout clears login data and finishes with
 * RESULT_OK.
 */
package wip.android.nowlive.ui.account;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.rest.model.UserResponse;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.widget.LoginHeaderView;
import wip.android.nowlive.util.InfoDialog;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.QueryParamsBuilder;

public class EditAccountActivity extends BaseToolbarActivity implements
        View.OnClickListener,
        TextView.OnEditorActionListener {

    private static final String INFO_DIALOG_TAG = EditAccountActivity.class.getName() + "#INFO_DIALOG_TAG";

    /**
     * Starts as the cached user, is changed in place by updateLocalUser before a save, and is
     * replaced by each successful server response.
     */
    private User mUser;

    private EditText mInputFirstName;
    private EditText mInputLastName;
    private EditText mInputPhone;
    private EditText mInputZip;
    private EditText mEmailField;
    private ProgressBar mProgress;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_edit_account;
    }

    @Override
    public void onPostSetContentView() {
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.edit_credit_card).setOnClickListener(this);
        findViewById(R.id.edit_billing_address).setOnClickListener(this);

        // Read before any request, since both fetchUserInfo and updateAccount take the id from it.
        mUser = NowlivePrefsManager.getUserInfo(getApplicationContext());

        final LoginHeaderView headerView = (LoginHeaderView) findViewById(R.id.header_view);
        headerView.setTitle(R.string.txt_update_title);
        headerView.setInfo(R.string.txt_update_info);

        mEmailField = (EditText) findViewById(R.id.email);
        mInputFirstName = (EditText) findViewById(R.id.input_first_name);
        mInputLastName = (EditText) findViewById(R.id.input_last_name);
        mInputPhone = (EditText) findViewById(R.id.input_phone);
        mInputZip = (EditText) findViewById(R.id.input_zipcode);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        // Fills fields from the cache right away; the fetch callback calls setupUi again with
        // server data.
        setupUi();
        fetchUserInfo();
    }

    private void fetchUserInfo() {
        setProgressVisibility(true);
        final String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
        RestClient.getApiService().getUserInfo(mUser.getId(), authToken, mGetUserCallback);
    }

    private RestCallback<UserResponse> mGetUserCallback = new RestCallback<UserResponse>() {

        @Override
        public void failure(RestError restError) {
            setProgressVisibility(false);
        }

        @Override
        public void success(UserResponse userResponse, Response response) {
            setProgressVisibility(false);

            // populateInputField writes only non-empty values, so a field whose server value is
            // empty keeps what it showed.
            mUser = userResponse.getResult().getUser();
            NowlivePrefsManager.saveUserInfo(getApplicationContext(), mUser);

            setupUi();
        }
    };

    private void setupUi() {
        if (mUser != null) {
            mEmailField.setText(mUser.getEmail());
            populateInputField(mInputFirstName, mUser.getFirstName());
            populateInputField(mInputLastName, mUser.getLastName());
            populateInputField(mInputPhone, mUser.getPhone());
            populateInputField(mInputZip, mUser.getZip());
            // Attached only when a user exists; the zip field is the last input and its Go action
            // saves.
            mInputZip.setOnEditorActionListener(this);
        }
    }

    /**
     * Null or empty text leaves the field untouched. Otherwise the text is set and
     * setSelection(text.length()) puts the caret after it, for example at 5 for "12345".
     */
    private void populateInputField(EditText inputField, final String text) {
        if (!TextUtils.isEmpty(text)) {
            inputField.setText(text);
            // bring caret to end
            inputField.setSelection(text.length());
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.edit_credit_card:
                // No intent action is set, so CardListActivity runs its manage-only flow.
                final Intent cardListIntent = new Intent(this, CardListActivity.class);
                startActivity(cardListIntent);
                break;
            case R.id.edit_billing_address:
                final Intent intent = new Intent(this, AddressActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_logout:
                // Login data is cleared before the result is set and the screen finishes.
                NowlivePrefsManager.clearLoginData(getApplicationContext());
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void setProgressVisibility(boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        mProgress.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_save:
                // The tracking event is sent only for the menu save, not for the keyboard Go path.
                WoopraTrackerUtils.trackEvent("mobile_acc_save");
                updateAccount();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void updateAccount() {
        setProgressVisibility(true);
        // The fields must be copied into mUser first so the request params carry the edited
        // values; the cache in prefs is only updated on success.
        updateLocalUser();
        final String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
        RestClient.getApiService().updateUserAccount(mUser.getId(), authToken,
                QueryParamsBuilder.buildUserAccountParams(mUser), mEditAccountCallback);
    }

    private void updateLocalUser() {
        // Empty fields become empty strings, not null.
        mUser.setFirstName(mInputFirstName.getText().toString());
        mUser.setLastName(mInputLastName.getText().toString());
        mUser.setPhone(mInputPhone.getText().toString());
        mUser.setZip(mInputZip.getText().toString());
    }

    private RestCallback<UserResponse> mEditAccountCallback = new RestCallback<UserResponse>() {

        @Override
        public void failure(RestError restError) {
            setProgressVisibility(false);
            showMessage(restError.getMessage());
        }

        @Override
        public void success(UserResponse userResponse, Response response) {
            setProgressVisibility(false);

            // The server's user replaces the locally edited one, in memory and in prefs.
            mUser = userResponse.getResult().getUser();
            NowlivePrefsManager.saveUserInfo(getApplicationContext(), mUser);

            showMessage(getString(R.string.txt_profile_updated));
        }
    };

    private void showMessage(String message) {
        final InfoDialog dialog = InfoDialog.newInstance(message);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Go on the zip field saves just like the menu item and consumes the action.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // Last field
            updateAccount();
            handled = true;
        }
        return handled;
    }
}
