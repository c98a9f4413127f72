/*
 * Shows a list of cards as text rows and tracks at most one selected card, by both id and
 * position. Taps go through selectItem, whose effect depends on the choice mode: none ignores
 * them, single always selects the tapped card, and modal toggles it. The mode also decides how the
 * selection is drawn, either as a checkmark or as the row's selected state. In non-modal modes a
 * long press goes to a separate listener before acting as a tap.
 */
package wip.android.nowlive.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.rest.model.Card;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MODAL = 2;

    public static final int INVALID_POSITION = -1;

    private int mChoiceMode = CHOICE_MODE_NONE;
    /**
     * Position and id are set and cleared together. Binding matches by id; getSelectedCard uses
     * the position, which a new list moves along with the id.
     */
    private int mSelectedItemPosition = INVALID_POSITION;
    private String mSelectedItemId;

    private OnAdapterItemLongClickListener mLongClickListener;
    private OnAdapterItemClickListener mClickListener;

    private List<Card> mCardList;

    public interface OnAdapterItemClickListener {
        void onAdapterItemClicked(int position);
    }

    public interface OnAdapterItemLongClickListener {
        void onAdapterItemLongClicked(int position);
    }

    public void addCardList(List<Card> cardList) {
        // From here on the adapter reads the passed list directly.
        mCardList = cardList;
        // The selection follows its card id into the new list, and is cleared when that card is
        // no longer listed.
        int selectedPosition = INVALID_POSITION;
        // The loop runs only while an id is selected, and with duplicate ids the last match wins.
        // With "b" selected at position 0 and a new list of cards a, c, b, the selection moves to
        // 2.
        for (int i = 0; mSelectedItemId != null && i < getItemCount(); i++) {
            if (mSelectedItemId.equals(getCardIdAtPosition(i))) {
                selectedPosition = i;
            }
        }
        mSelectedItemPosition = selectedPosition;
        if (selectedPosition == INVALID_POSITION) {
            clearSelections();
        }
        notifyDataSetChanged();
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;

        // The old row is redrawn before the selection is cleared, so it loses its mark; any mode
        // switch drops the selection.
        if (mSelectedItemPosition != INVALID_POSITION) {
            notifyItemChanged(mSelectedItemPosition);
        }
        clearSelections();
    }

    public int getChoiceMode() {
        return mChoiceMode;
    }

    public void setOnItemLongClickListener(OnAdapterItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setOnItemClickListener(OnAdapterItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void clearSelections() {
        mSelectedItemId = null;
        mSelectedItemPosition = INVALID_POSITION;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_list_item, parent, false);

        // The listeners are set once per created holder and capture it, so they act on whatever
        // position it holds when they fire.
        final ViewHolder vh = new ViewHolder(view);
        view.setLongClickable(true);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                // In non-modal modes a long press notifies the listener, then performs a click, so
                // it also selects the card. Returning true consumes the event. A position of -1
                // (the list is changing) is ignored.
                if (mChoiceMode != CHOICE_MODE_MODAL && mLongClickListener != null
                        && vh.getAdapterPosition() >= 0) {
                    mLongClickListener.onAdapterItemLongClicked(vh.getAdapterPosition());
                    v.performClick();
                    result = true;
                }

                return result;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = vh.getAdapterPosition();
                if (pos < 0) {
                    // The list is changing, so the tapped card is not known.
                    return;
                }
                selectItem(pos);
                if (mClickListener != null) {
                    mClickListener.onAdapterItemClicked(pos);
                }
            }
        });

        return vh;
    }

    /**
     * The position is read from the current list, so it has to be a valid index in it.
     */
    public void selectItem(int position) {
        if (mChoiceMode != CHOICE_MODE_NONE) {
            String id = getCardIdAtPosition(position);
            // In modal mode, tapping the selected card again clears the selection; in single mode
            // the same tap keeps it selected.
            if (mChoiceMode == CHOICE_MODE_MODAL
                    && id.equals(mSelectedItemId)) {

                clearSelections();
            } else {
                // With card 2 selected and card 5 tapped, the id and position move to 5 and rows 2
                // and 5 are redrawn.
                int oldPosition = INVALID_POSITION;
                // deselect currently selected item
                if (mSelectedItemPosition != INVALID_POSITION) {
                    oldPosition =  mSelectedItemPosition;
                }

                mSelectedItemId = id;
                mSelectedItemPosition = position;

                notifyItemChanged(oldPosition);
            }
            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Card card = getCardAtPosition(position);
        if (card != null) {
            holder.mCardInfo.setText(card.getDisplayInfo());

            String id = card.getId();
            // Selection is matched by id, so a row shows as selected whenever its card carries the
            // selected id.
            boolean selected = (id.equals(mSelectedItemId));

            updateSelection(holder, selected);
        }
    }

    private void updateSelection(ViewHolder holder, boolean selected) {
        // Single mode never uses the view's selected state and marks the choice with a checkmark
        // on the right. Other modes drop the checkmark and use the selected state instead. Both
        // keep the card icon on the left.
        if (mChoiceMode == CHOICE_MODE_SINGLE) {
            holder.mCardInfo.setSelected(false);
            int drawableId = (selected ? R.drawable.ic_done_grey600_24dp : 0);
            // card selected, show checkmark as tick
            holder.mCardInfo.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_credit_card_grey600_36dp, 0,
                    drawableId, 0);
        } else {
            holder.mCardInfo.setSelected(selected);
            holder.mCardInfo.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_credit_card_grey600_36dp, 0,
                    0, 0);
        }
    }

    @Override
    public int getItemCount() {
        // With no list yet the adapter is empty.
        return (mCardList == null ? 0 : mCardList.size());
    }

    public Card getCardAtPosition(int position) {
        return (mCardList != null ? mCardList.get(position) : null);
    }

    public String getCardIdAtPosition(int position) {
        Card card = getCardAtPosition(position);

        // Without a card, the position written as text is returned as the id, so position 3 gives
        // "3".
        return (card != null ? card.getId() : Integer.toString(position));
    }

    public String getSelectedItemId() {
        return mSelectedItemId;
    }

    public Card getSelectedCard() {
        // Reads the stored position, which addCardList moves to the selected card's index in a
        // new list.
        return (mSelectedItemPosition != INVALID_POSITION ?
                    mCardList.get(mSelectedItemPosition) : null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mCardInfo;

        public ViewHolder(View itemView) {
            super(itemView);

            // The text view is looked up once per holder, not on every bind.
            mCardInfo = (TextView) itemView.findViewById(R.id.card_info);
        }
    }
}
