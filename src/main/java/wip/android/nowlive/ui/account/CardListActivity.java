/*
 * Shows the signed-in user's cards from the REST service and, in the payment flow, returns the
 * chosen card and any validated discount code to the caller. onPostSetContentView wires the
 * RecyclerView adapter and calls fetchCards, and mCardsCallback fills the adapter and shows either
 * the empty view or the payment controls. A long press switches the adapter to modal choice mode
 * and starts a contextual action mode. Its delete item asks for confirmation and then calls
 * deleteCard, whose success triggers a fresh fetch. mActionMode is set when that mode starts and
 * cleared in onDestroyActionMode, which also restores the default choice mode.
 */
package wip.android.nowlive.ui.account;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.CardListAdapter;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.Card;
import wip.android.nowlive.rest.model.CardListResponse;
import wip.android.nowlive.util.InfoDialog;
import wip.android.nowlive.util.NowLiveConstants;
import wip.android.nowlive.util.NowlivePrefsManager;

/**
 * Lists the user's cards. When opened with ACTION_SELECT_PAYMENT it returns the chosen card id and
 * any redeemed discount code. Otherwise it only lets cards be added and deleted. A long press
 * enters the modal choice mode, with a contextual action bar for deletion.
 */
public class CardListActivity extends BaseToolbarActivity implements View.OnClickListener,
        CardListAdapter.OnAdapterItemLongClickListener,
        CardListAdapter.OnAdapterItemClickListener,
        ActionMode.Callback,
        RedeemCodeFragment.DiscountCodeValidatedListener {

    /**
     * Fragment tag shared by every info dialog this screen shows.
     */
    private static final String INFO_DIALOG_TAG = CardListActivity.class.getName() + "#INFO_DIALOG_TAG";

    /**
     * Matched in onActivityResult to tell the add-card result apart from others.
     */
    private static final int REQ_CODE_ADD_CARD = 0;

    private CardListAdapter mAdapter;

    /**
     * Checked by back press, the add action, the confirm dialog and the item-click handler, so
     * each can end the contextual mode.
     */
    private ActionMode mActionMode;

    /**
     * Intent action, read once; isSelectPaymentFlow compares it to decide which flow this screen
     * runs.
     */
    private String mAction;
    private Button mBtnPurchase;
    private ProgressBar mProgress;

    /**
     * Null until onDiscountCodeValidated stores a code; then returned with the card id and keeps
     * the redeem hint hidden.
     */
    private String mDiscountCode;
    private TextView mRedeemCodeText;
    private TextView mCardListHeader;
    private TextView mEmptyView;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_card_list;
    }

    @Override
    public void onPostSetContentView() {
        // Must be read before the adapter's choice mode is set, because getDefaultChoiceMode
        // depends on it.
        mAction = getIntent().getAction();

        final RecyclerView listView = (RecyclerView) findViewById(R.id.cards_list);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        listView.setLayoutManager(layoutManager);

        mAdapter = new CardListAdapter();
        mAdapter.setOnItemLongClickListener(this);
        mAdapter.setOnItemClickListener(this);
        // Single choice in the payment flow, no choice otherwise; long press later switches to
        // modal.
        mAdapter.setChoiceMode(getDefaultChoiceMode());
        listView.setAdapter(mAdapter);

        mEmptyView = (TextView) findViewById(R.id.empty);
        mCardListHeader = (TextView) findViewById(R.id.card_list_select);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mBtnPurchase = (Button) findViewById(R.id.btn_purchase);

        // Runs after all views are found, since both REST callbacks touch the progress bar, empty
        // view, header and purchase button.
        fetchCards();
    }

    private void fetchCards() {
        // Hidden again only by mCardsCallback, so a fetch started after a delete keeps the spinner
        // up until the new list arrives.
        setProgressVisibility(true);
        final String userId = NowlivePrefsManager.getUserId(getApplicationContext());
        final String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
        // Asynchronous; the result arrives in mCardsCallback.
        RestClient.getApiService().cardList(userId, authToken, mCardsCallback);
    }

    private void setProgressVisibility(boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        mProgress.setVisibility(visibility);
    }

    @Override
    public void onAdapterItemLongClicked(int position) {
        // modal choice mode: selecting a card for deletion
        mAdapter.setChoiceMode(CardListAdapter.CHOICE_MODE_MODAL);
        // startSupportActionMode calls back into onCreateActionMode; the returned mode is kept so
        // other handlers can finish it.
        mActionMode = startSupportActionMode(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.btn_purchase:
                // With no selection the activity finishes without setResult, so the caller gets
                // Android's default RESULT_CANCELED.
                final String selectedId = mAdapter.getSelectedItemId();
                if (selectedId != null) {
                    final Intent data = new Intent();
                    data.putExtra(NowLiveConstants.ActivityIntentConstants.INTENT_EXTRA_CARD_ID, selectedId);
                    // May be null when no code was redeemed.
                    data.putExtra(NowLiveConstants.ActivityIntentConstants.INTENT_EXTRA_DISCOUNT_CODE, mDiscountCode);
                    setResult(RESULT_OK, data);
                }
                finish();

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_card_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_add:
                // Ends the contextual mode first so the adapter is back in its default choice mode
                // when the list is refetched.
                if (mActionMode != null) {
                    mActionMode.finish();
                }

                final Intent addCardIntent = new Intent(this, AddCreditCardActivity.class);
                startActivityForResult(addCardIntent, REQ_CODE_ADD_CARD);

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed new card triggers a refetch; a cancelled add leaves the list as it is.
        if (requestCode == REQ_CODE_ADD_CARD && resultCode == RESULT_OK) {
            // new card added
            fetchCards();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first ends the contextual mode and only leaves the screen when no mode is active.
        if (mActionMode != null) {
            // close the contextual action mode
            mActionMode.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cab_card_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // Stays false when no card is selected, so the click is reported as unhandled.
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                final Card selectedCard = mAdapter.getSelectedCard();
                if (selectedCard != null) {
                    showDeleteConfirmationDialog(selectedCard);
                    handled = true;
                }

                break;
        }

        return handled;
    }

    @Override
    public void onAdapterItemClicked(int position) {
        final String selectedId = mAdapter.getSelectedItemId();
        final int choiceMode = mAdapter.getChoiceMode();
        // Only modal mode reacts here; clicks in single or no-choice mode need nothing from the
        // activity.
        switch (choiceMode) {
            case CardListAdapter.CHOICE_MODE_MODAL:
                // The modal mode is only entered together with starting the action mode.
                // Deselecting the last card ends that mode.
                if (selectedId == null) {
                    mActionMode.finish();
                }

                break;
        }
    }

    private void deleteCard(String cardId) {
        // The spinner stays visible through the refetch started by the delete callback's success.
        setProgressVisibility(true);
        final String userId = NowlivePrefsManager.getUserId(getApplicationContext());
        final String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
        RestClient.getApiService().deleteCard(userId, authToken, cardId, mDeleteCardCallback);
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Cleared so back press and the add action stop treating the mode as active.
        mActionMode = null;
        mAdapter.setChoiceMode(getDefaultChoiceMode());
        // Full redraw so the modal selection state disappears from every row.
        mAdapter.notifyDataSetChanged();

        if (isSelectPaymentFlow()) {
            // select top item
            mAdapter.selectItem(0);
        }
    }

    private void showMessage(String message) {
        final InfoDialog dialog = InfoDialog.newInstance(message);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }

    /**
     * The confirmation text includes the card's display info. On OK the card is deleted and then
     * the action mode ends, which resets the choice mode. In the payment flow it also reselects
     * the first card. The captured selectedCard keeps the id independent of that later selection
     * change.
     */
    private void showDeleteConfirmationDialog(final Card selectedCard) {
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                .backgroundColorRes(R.color.windowBackgroundColor)
                .contentColorRes(R.color.text_color_dark)
                .content(R.string.txt_delete_card_confirm, selectedCard.getDisplayInfo())
                .positiveText(R.string.txt_ok)
                .negativeText(R.string.txt_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        deleteCard(selectedCard.getId());
                        // Guards against the mode having ended while the dialog was open.
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                    }
                });

        dialogBuilder.show();
    }

    /**
     * Handles every list fetch: from start, after an added card and after a delete.
     */
    private RestCallback<CardListResponse> mCardsCallback = new RestCallback<CardListResponse>() {

        @Override
        public void failure(RestError restError) {
            setProgressVisibility(false);
            // A failed fetch reuses the empty view to show the error and hides the payment
            // controls.
            showEmptyView(R.string.txt_credit_card_fetch_failed);
        }

        @Override
        public void success(CardListResponse cardListResponse, Response response) {
            setProgressVisibility(false);

            final List<Card> cardsList = cardListResponse.getResult().getCards();
            // The adapter gets the list before the empty check, so an empty result still reaches
            // it.
            mAdapter.addCardList(cardsList);

            if (cardsList.isEmpty()) {
                showEmptyView(R.string.txt_card_list_empty);
            } else {
                mEmptyView.setVisibility(View.GONE);

                // Only the payment flow shows the header and purchase button, preselects the first
                // card and offers the redeem hint.
                if (isSelectPaymentFlow()) {
                    mCardListHeader.setVisibility(View.VISIBLE);
                    mBtnPurchase.setVisibility(View.VISIBLE);
                    mBtnPurchase.setOnClickListener(CardListActivity.this);

                    mAdapter.selectItem(0);
                    setupRedeemCodeText();
                }
            }
        }
    };

    /**
     * The delete response body is ignored; only success or failure matters.
     */
    private RestCallback<Object> mDeleteCardCallback = new RestCallback<Object>() {
        @Override
        public void failure(RestError restError) {
            setProgressVisibility(false);
            showMessage(restError.getMessage());
        }

        // The spinner is left on here because fetchCards keeps it visible until the list callback.
        @Override
        public void success(Object o, Response response) {
            // let's re-fetch cards..
            fetchCards();
        }
    };

    private boolean isSelectPaymentFlow() {
        // equals is called on the constant, so a null action, as when started without one from
        // EditAccountActivity, gives false instead of throwing.
        return NowLiveConstants.ActivityIntentConstants.ACTION_SELECT_PAYMENT.equals(mAction);
    }

    private int getDefaultChoiceMode() {
        // select single card only in select payment flow
        return isSelectPaymentFlow() ? CardListAdapter.CHOICE_MODE_SINGLE
                : CardListAdapter.CHOICE_MODE_NONE;
    }


    /**
     * Built once, on the first call; later calls only show the hint again, unless a code was
     * already redeemed.
     */
    private void setupRedeemCodeText() {
        if (mRedeemCodeText == null) {
            mRedeemCodeText = (TextView) findViewById(R.id.code_hint);
            final String promoCodeHintText = getString(R.string.txt_promo_code_hint);
            // Html.fromHtml turns the hint string's markup into styled text, and the whole result
            // becomes one clickable span.
            final SpannableString ss = new SpannableString(Html.fromHtml(promoCodeHintText));
            final ClickableSpan clickableSpan = new RedeemClickableSpan();
            // The span covers the full text, from 0 to its length, so a tap anywhere on the hint
            // opens the redeem dialog.
            ss.setSpan(clickableSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            mRedeemCodeText.setText(ss);
            // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
            mRedeemCodeText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Stays hidden once a code has been redeemed, even when the list is refetched.
        mRedeemCodeText.setVisibility(mDiscountCode == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDiscountCodeValidated(String discountCode) {
        // The hint is hidden so no second code is offered; the stored code is sent back on
        // purchase.
        mDiscountCode = discountCode;
        if (mRedeemCodeText != null) {
            mRedeemCodeText.setVisibility(View.GONE);
        }
    }

    /**
     * Reached on an empty list or a failed fetch; mRedeemCodeText is still null if the payment
     * views were never built.
     */
    private void showEmptyView(int emptyStringId) {
        mEmptyView.setText(emptyStringId);
        mEmptyView.setVisibility(View.VISIBLE);
        mCardListHeader.setVisibility(View.GONE);
        mBtnPurchase.setVisibility(View.GONE);
        if (mRedeemCodeText != null) {
            mRedeemCodeText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens RedeemCodeFragment for the current event; this activity implements the fragment's
     * DiscountCodeValidatedListener.
     */
    private class RedeemClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View textView) {
            switch (textView.getId()) {
                case R.id.code_hint:
                    String eventId = null;
                    if (getIntent() != null) {
                        // The event id stays null when the intent carries none; it is passed on as
                        // is.
                        eventId = getIntent().getStringExtra(NowLiveConstants.ActivityIntentConstants.INTENT_EXTRA_EVENT_ID);
                    }
                    final RedeemCodeFragment frag = RedeemCodeFragment.newInstance(eventId);
                    frag.show(getFragmentManager(), null);
                    break;
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Replaces the default link look with dark text, underlined and fake-bold.
            ds.setColor(getResources().getColor(R.color.text_color_dark));
            ds.setUnderlineText(true);
            ds.setFakeBoldText(true);
        }
    }

}
