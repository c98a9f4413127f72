/*
 * Collects the card number, name, expiry month and expiry year, checks that the required fields
 * are filled, and posts them to the card endpoint with the stored user id and auth token. onAttach
 * requires the host activity to implement AddCardCallback. Every outcome (validation error,
 * request sent, server failure or success) goes to the host through that callback; the fragment
 * shows none of them itself. The add button and the Go action on the expiry-year field both start
 * the same addCard path.
 */
package wip.android.nowlive.ui.account;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.util.CardParamsBuilder;
import wip.android.nowlive.util.NowlivePrefsManager;

public class AddCreditCardFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText mInputCardNumber;
    private EditText mInputExpirationMonth;
    private EditText mInputName;
    private EditText mInputExpirationYear;

    private AddCardCallback mAddCardCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that doesn't implement the interface fails at attach time with a message naming
        // both classes, not later at the first callback.
        try {
            mAddCardCallback = (AddCardCallback) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement " +
                    AddCardCallback.class.getName());
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the REST callback, which can fire later, sees null and skips reporting to an
        // activity that is gone.
        mAddCardCallback = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_credit_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInputCardNumber = (EditText) view.findViewById(R.id.input_card_number);
        mInputName = (EditText) view.findViewById(R.id.input_card_name);
        mInputExpirationMonth = (EditText) view.findViewById(R.id.input_exp_month);
        mInputExpirationYear = (EditText) view.findViewById(R.id.input_exp_year);

        mInputExpirationYear.setOnEditorActionListener(this);

        view.findViewById(R.id.btn_add_card).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_not_now:
                if (mAddCardCallback != null) {
                    mAddCardCallback.skipStep();
                }
                break;
            case R.id.btn_add_card:
                addCard();
                break;
        }
    }

    /**
     * Returns the message for the first empty required field, checked in the order card number,
     * month, year, or null when all three have text. The name is not checked, so an empty name is
     * sent as an empty string.
     */
    private String validateFields() {
        String errorMessage = null;
        if (TextUtils.isEmpty(mInputCardNumber.getText())) {
            errorMessage = getString(R.string.txt_card_number_empty);
        } else if (TextUtils.isEmpty(mInputExpirationMonth.getText())) {
            errorMessage = getString(R.string.txt_card_exp_month_empty);
        } else if (TextUtils.isEmpty(mInputExpirationYear.getText())) {
            errorMessage = getString(R.string.txt_card_exp_year_empty);
        }
        return errorMessage;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isHandled = false;
        // Only the Go action submits; any other editor action returns false so the system applies
        // its default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            addCard();
            isHandled = true;
        }
        return isHandled;
    }

    private void addCard() {
        String errorMessage = validateFields();
        if (errorMessage != null) {
            mAddCardCallback.error(errorMessage);
        } else {
            // requestSent runs before the network call so the host shows progress for the whole
            // request.
            mAddCardCallback.requestSent();
            String userId = NowlivePrefsManager.getUserId(getActivity());
            String authToken = NowlivePrefsManager.getAuthToken(getActivity());
            // Field text is passed as typed, without trimming, and CardParamsBuilder turns the
            // four values into the parameter map the API call takes.
            Map<String, String> cardParams = CardParamsBuilder.buildCardParams(mInputCardNumber.getText().toString(),
                    mInputName.getText().toString(),
                    mInputExpirationMonth.getText().toString(),
                    mInputExpirationYear.getText().toString());

            RestClient.getApiService().addCard(userId, authToken, cardParams, mRestCallback);
        }
    }

    // The response may arrive after the fragment has been detached
    private RestCallback<Object> mRestCallback = new RestCallback<Object>() {
        @Override
        public void failure(RestError restError) {
            // A failure hands the REST error's message straight to the host's error handler, which
            // hides progress and shows it in a dialog.
            if (mAddCardCallback != null) {
                mAddCardCallback.error(restError.getMessage());
            }
        }

        @Override
        public void success(Object o, Response response) {
            if (mAddCardCallback != null) {
                mAddCardCallback.success();
            }
        }
    };

    /**
     * Implemented by the host activity. After requestSent, either error or success follows. error
     * also covers local validation messages. skipStep lets the user move on without adding a card.
     */
    public interface AddCardCallback {
        void error(String errorMessage);

        void success();

        void requestSent();

        void skipStep();
    }
}
