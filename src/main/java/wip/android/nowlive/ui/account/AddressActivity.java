/*
 * Edits the signed-in user's postal address using free-text fields plus country and US-state
 * spinners, prefilled from the user stored in preferences. Saving copies the form into that user
 * object and sends it with the stored auth token to the account update endpoint. On success the
 * local copy is replaced with the server's user and saved to preferences. When started with the
 * make-purchase action, the screen shows a signup header and finishes with RESULT_OK after a
 * successful save; otherwise the header is hidden and a confirmation dialog appears. The state
 * spinner is visible only while the United States or no country is selected.
 */
package wip.android.nowlive.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.Arrays;
import java.util.List;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.rest.model.UserResponse;
import wip.android.nowlive.ui.widget.LoginHeaderView;
import wip.android.nowlive.util.InfoDialog;
import wip.android.nowlive.util.NowLiveConstants;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.QueryParamsBuilder;

public class AddressActivity extends BaseToolbarActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {
    private static final String INFO_DIALOG_TAG = AddressActivity.class.getName() + "#INFO_DIALOG_TAG";

    private View mLoadingOverlay;
    private ProgressBar mProgress;

    private MaterialSpinner mCountryInput;
    private EditText mAddress1Input;
    private EditText mAddress2Input;
    private MaterialSpinner mStateInput;
    private EditText mCityInput;
    private EditText mZipInput;

    private User mUser;
    /**
     * Position of the United States string in the country array, or -1 if it isn't there;
     * onItemSelected compares against it to show or hide the state spinner.
     */
    private int mUSIndex;

    /**
     * Set once from the intent action; it decides both which header is shown and what happens
     * after a save.
     */
    private boolean mIsPurchaseFlow;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_address;
    }

    @Override
    public void onPostSetContentView() {
        // Null when no user is stored; the fields then stay empty and saveAddress sends nothing.
        mUser = NowlivePrefsManager.getUserInfo(getApplicationContext());
        mLoadingOverlay = findViewById(R.id.loading_overlay);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        mCountryInput = (MaterialSpinner) findViewById(R.id.input_country);
        mAddress1Input = (EditText) findViewById(R.id.input_address1);
        mAddress2Input = (EditText) findViewById(R.id.input_address2);
        mStateInput = (MaterialSpinner) findViewById(R.id.input_state);
        mCityInput = (EditText) findViewById(R.id.input_city);
        mZipInput = (EditText) findViewById(R.id.input_zipcode);

        mZipInput.setOnEditorActionListener(this);

        findViewById(R.id.btn_save).setOnClickListener(this);

        mIsPurchaseFlow = getIntent() != null &&
                NowLiveConstants.ActivityIntentConstants.ACTION_MAKE_PURCHASE.equals(getIntent().getAction());

        if (mIsPurchaseFlow) {
            showCreateAccountUi();
        } else {
            showBillingUi();
        }

        initCountriesSpinner();
        initUsStatesSpinner();
    }

    private void showBillingUi() {
        findViewById(R.id.header_view).setVisibility(View.GONE);
        findViewById(R.id.btn_not_now).setVisibility(View.GONE);
        if (mUser != null) {
            mAddress1Input.setText(mUser.getAddress1());
            mAddress2Input.setText(mUser.getAddress2());
            mCityInput.setText(mUser.getCity());
            mZipInput.setText(mUser.getZip());
        }
    }

    private void showCreateAccountUi() {
        ((LoginHeaderView) findViewById(R.id.header_view)).setTitle(R.string.txt_signup_top);
        findViewById(R.id.btn_not_now).setVisibility(View.GONE);
    }

    private void initCountriesSpinner() {
        List<String> countries = Arrays.asList(getResources().getStringArray(R.array.world_countries));
        mUSIndex = countries.indexOf(getString(R.string.country_united_states));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.world_countries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountryInput.setAdapter(adapter);
        // For example, a stored country equal to the third array entry selects index 2. A null
        // user, a null country, or a name not in the array gives -1, and the country hint is shown
        // instead.
        int countryIndex = mUser == null ? -1 : countries.indexOf(mUser.getCountry());
        if (countryIndex >= 0) {
            mCountryInput.setSelection(countryIndex);
        } else {
            mCountryInput.setHint(R.string.txt_country);
        }
        mCountryInput.setOnItemSelectedListener(this);
    }

    private void initUsStatesSpinner() {
        List<String> states = Arrays.asList(getResources().getStringArray(R.array.us_states));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.us_states, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStateInput.setAdapter(adapter);
        int stateIndex = mUser != null ? states.indexOf(mUser.getState()) : -1;
        if (stateIndex >= 0) {
            mStateInput.setSelection(stateIndex);
        } else {
            mStateInput.setHint(R.string.txt_state);
        }
        mStateInput.setFloatingLabelText(null);
        mStateInput.setOnItemSelectedListener(this);
    }

    /**
     * Returns "" when the selected item isn't a String or equals the country hint text, so the
     * hint is never saved as a country.
     */
    private String getCountry() {
        if (mCountryInput.getSelectedItem() instanceof String) {
            String selectedItem = (String) mCountryInput.getSelectedItem();
            if (!getString(R.string.txt_country).equals(selectedItem)) {
                return selectedItem;
            }
        }
        return "";
    }

    private String getState() {
        // A hidden state spinner, meaning a non-US country is chosen, yields "", so a state picked
        // earlier for the US isn't saved with another country.
        if (!mStateInput.isShown()) {
            return "";
        }
        if (mStateInput.getSelectedItem() instanceof String) {
            String selectedState = (String) mStateInput.getSelectedItem();
            if (!getString(R.string.txt_state).equals(selectedState)) {
                return selectedState;
            }
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_save:
                saveAddress();
                break;
            case R.id.btn_not_now:
                onNextStep();
                break;
        }
    }

    /**
     * Nothing happens without a stored user. The loading views are shown before the request and
     * hidden in both callback branches.
     */
    private void saveAddress() {
        if (mUser != null) {
            setLoadingViewsVisibility(View.VISIBLE);
            // The form is written into mUser before the params are built, because
            // QueryParamsBuilder reads the values from the user object. mUser keeps these edits
            // even if the request fails, so a retry sends them again.
            updateLocalUser();
            String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
            RestClient.getApiService().updateUserAccount(mUser.getId(), authToken,
                    QueryParamsBuilder.buildUserAccountParams(mUser), mEditAccountCallback);
        }
    }

    private void updateLocalUser() {
        mUser.setCountry(getCountry());
        mUser.setAddress1(mAddress1Input.getText().toString());
        mUser.setAddress2(mAddress2Input.getText().toString());
        mUser.setState(getState());
        mUser.setCity(mCityInput.getText().toString());
        mUser.setZip(mZipInput.getText().toString());
    }

    private RestCallback<UserResponse> mEditAccountCallback = new RestCallback<UserResponse>() {
        @Override
        public void failure(RestError restError) {
            setLoadingViewsVisibility(View.GONE);
            showMessage(restError.getMessage());
        }

        @Override
        public void success(UserResponse userResponse, Response response) {
            setLoadingViewsVisibility(View.GONE);
            // The server's user replaces the edited local object and is persisted, so later
            // screens read what the server stored.
            mUser = userResponse.getResult().getUser();
            NowlivePrefsManager.saveUserInfo(getApplicationContext(), mUser);
            if (mIsPurchaseFlow) {
                onNextStep();
            } else {
                showMessage(getString(R.string.txt_address_updated));
            }
        }
    };

    private void showMessage(String message) {
        InfoDialog dialog = InfoDialog.newInstance(message);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }

    /**
     * The progress bar and overlay always change together.
     */
    private void setLoadingViewsVisibility(int visibility) {
        mProgress.setVisibility(visibility);
        mLoadingOverlay.setVisibility(visibility);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A real selection clears the hint. For example, if the United States sat at index 40,
        // picking 40 shows the state spinner and picking 41 hides it; a negative position, meaning
        // nothing chosen, also keeps it visible.
        if (parent == mCountryInput) {
            if (position >= 0) {
                mCountryInput.setHint(null);
            }
            if (position == mUSIndex || position < 0) {
                mStateInput.setVisibility(View.VISIBLE);
            } else {
                mStateInput.setVisibility(View.GONE);
            }
        } else if (parent == mStateInput) {
            if (position >= 0) {
                mStateInput.setHint(null);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //no-op
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isHandled = false;
        // The Go key on the zip field saves the same way the Save button does.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            saveAddress();
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * Reports success to the caller and closes; reached after a successful save in the purchase
     * flow.
     */
    private void onNextStep() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
