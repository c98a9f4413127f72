/*
 * Base for drawer lists of video URLs that mirror what the shared PlayerManager is playing: a row
 * is drawn selected when its URL is playing. Subclasses supply the layout, the view holder and the
 * mapping between positions and URLs. This class turns taps into adding or removing playing URLs,
 * and long presses into drag-and-drop. How a tap acts depends on the choice mode, which follows
 * the PlayerManager render mode: it is read at construction and updated through
 * onRenderModeChanged. onUrlAdded and onUrlRemoved redraw the row of a URL whose playing state
 * changed.
 */
package wip.android.nowlive.adapters;

import android.content.ClipData;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.ui.videoplayer.PlayerDrawerCallbacks;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.util.UrlUtils;

/**
 * Base Adapter for Player Drawer URLs recyclerview
 */
public abstract class BasePlayerDrawerAdapter
        <VH extends BasePlayerDrawerAdapter.BasePlayerDrawerViewHolder>
        extends RecyclerView.Adapter<VH>
                            implements PlayerManager.RenderModeChangeListener,
                                        PlayerManager.OnPlayingUrlsChangedListener {

    protected static final int VIEW_TYPE_VIDEO_ITEM = 0;

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;

    private PlayerDrawerCallbacks mCallbacks;

    private PlayerManager mPlayerManager = PlayerManager.getInstance();

    private int mChoiceMode = CHOICE_MODE_NONE;

    public abstract static class BasePlayerDrawerViewHolder extends RecyclerView.ViewHolder {

        public BasePlayerDrawerViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void setSelected(boolean selected);
    }

    public BasePlayerDrawerAdapter() {
        // Field initializers have already run here, so the choice mode starts out matching the
        // manager's current render mode instead of CHOICE_MODE_NONE.
        setRenderMode(PlayerManager.getInstance().getRenderMode());
    }

    public void setChoiceMode(int choiceMode) {
        this.mChoiceMode = choiceMode;
    }

    public void setCallbacks(PlayerDrawerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void addUrl(UrlWrapper url) {
        mPlayerManager.addPlayingUrl(url);
    }

    protected void onUrlSelected(UrlWrapper url, int indexPos) {
        // In CHOICE_MODE_NONE neither case matches, so taps change nothing.
        switch (mChoiceMode) {
            case CHOICE_MODE_SINGLE:
                // Single mode replaces the URL in playing slot 0 with the tapped one, and tapping
                // the URL that already plays does nothing. A current URL that this adapter does
                // not list (index below 0) is left playing.
                if (!mPlayerManager.urlIsPlaying(url)) {
                    UrlWrapper currentUrl = mPlayerManager.getPlayingUrl(0);

                    int currPos = getIndexForUrl(currentUrl);
                    if (currPos >= 0) {
                        // remove existing url
                        mPlayerManager.removePlayingUrl(currentUrl);
                        notifyItemChanged(currPos);
                    }

                    // add newly selected url
                    mPlayerManager.addPlayingUrl(url);

                    notifyChange(url, indexPos);
                }
                break;
            case CHOICE_MODE_MULTIPLE:
                // Multiple mode toggles the tapped URL. Stopping a URL in single render mode only
                // redraws the row; every other case also reports the URL through onVideoSelected.
                if (mPlayerManager.urlIsPlaying(url)) {
                    // url is currently playing, stop it
                    mPlayerManager.removePlayingUrl(url);

                    if (mPlayerManager.isSingleRenderMode()) {
                        notifyItemChanged(indexPos);
                    } else {
                        notifyChange(url, indexPos);
                    }
                } else {
                    // element not currently playing, play it.
                    mPlayerManager.addPlayingUrl(url);

                    notifyChange(url, indexPos);
                }
                break;
        }
    }

    private void notifyChange(UrlWrapper url, int indexPos) {
        notifyItemChanged(indexPos);

        if (mCallbacks != null) {
            mCallbacks.onVideoSelected(url);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH vh;

        switch (viewType) {
            case VIEW_TYPE_VIDEO_ITEM:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(getVideoItemLayoutResId(), parent, false);

                vh = getVideoItemViewHolder(view);

                // setup click handling on item view
                final BasePlayerDrawerViewHolder holder = vh;
                // The listeners read getAdapterPosition when they fire, not the bind position, so
                // they stay correct after items move. A value below 0 means the position is not
                // known yet, and the event is ignored.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        if (position >= 0) {
                            onViewClicked(position);
                        }
                    }
                });
                // setup long click handling on item view for DnD of url
                view.setLongClickable(true);

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = holder.getAdapterPosition();
                        boolean result = false;
                        if (position >= 0) {
                            result = onViewLongClicked(v, position);
                        }

                        return result;
                    }
                });

                break;
            default:
                // getItemViewType here only returns VIEW_TYPE_VIDEO_ITEM and the default hook
                // returns null, so a subclass adding view types must override both.
                vh = onCreateNonVideoViewHolder(parent, viewType);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        UrlWrapper url = getUrlAtPosition(position);
        // Every row, whatever its type, is drawn selected exactly when PlayerManager reports its
        // URL as playing; the subclass then binds the rest.
        boolean isPlaying = mPlayerManager.urlIsPlaying(url);

        holder.setSelected(isPlaying);

        doOnBindViewHolder(holder, position);
    }

    protected VH onCreateNonVideoViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_VIDEO_ITEM;
    }

    @Override
    public void onRenderModeChanged(PlayerManager.RenderMode renderMode) {
        setRenderMode(renderMode);
        notifyDataSetChanged();
    }

    private void setRenderMode(PlayerManager.RenderMode renderMode) {
        // Render modes other than these four leave the choice mode as it was.
        switch (renderMode) {
            case MODE_GRID_SINGLE:
            case MODE_PIP_SINGLE:
                setChoiceMode(CHOICE_MODE_SINGLE);
                break;
            case MODE_GRID_MULTIPLE:
            case MODE_PIP_MULTIPLE:
                setChoiceMode(CHOICE_MODE_MULTIPLE);
                break;
        }
    }

    @Override
    public void onUrlAdded(UrlWrapper url) {
        // URLs that this adapter does not list give a negative index and are ignored.
        int i = getIndexForUrl(url);
        if (i >= 0) {
            notifyItemChanged(i);
        }
    }

    @Override
    public void onUrlRemoved(UrlWrapper url) {
        int i = getIndexForUrl(url);
        if (i >= 0) {
            notifyItemChanged(i);
        }
    }

    protected void onViewClicked(int position) {
        UrlWrapper url = getUrlAtPosition(position);
        // URLs that UrlUtils treats as empty cannot be selected.
        if (!UrlUtils.isEmpty(url)) {
            onUrlSelected(url, position);
        }
    }

    protected boolean onViewLongClicked(View view, int position) {
        UrlWrapper url = getUrlAtPosition(position);
        boolean result = false;
        // Dragging needs a URL that is not already playing and room for another player. Otherwise
        // false is returned and the long press is not consumed.
        if (!mPlayerManager.urlIsPlaying(url)
                && !mPlayerManager.isMaxPlayersLimitReached()) {
            // start dragging url if it's not playing &
            // max number of players isn't reached.
            mPlayerManager.startDraggingUrl(url);

            // The clip data is empty. The URL is recorded through startDraggingUrl on
            // PlayerManager before the drag begins, and the dragged view is passed as local state.
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, view, 0);

            result = true;
            if (mCallbacks != null) {
                mCallbacks.onDragStarted();
            }
        }
        return result;
    }

    public abstract void doOnBindViewHolder(VH holder, int position);

    /**
     * @return layout resource id
     */
    protected abstract int getVideoItemLayoutResId();

    /**
     * @param view inflated from {@link #getVideoItemLayoutResId()}
     * @return ViewHolder instance, associated with above {@code view}
     */
    protected abstract VH getVideoItemViewHolder(View view);

    /**
     * Must return a negative value for a URL this adapter does not list, since callers check i >=
     * 0 before notifying.
     */
    public abstract int getIndexForUrl(UrlWrapper url);

    public abstract UrlWrapper getUrlAtPosition(int position);
}
