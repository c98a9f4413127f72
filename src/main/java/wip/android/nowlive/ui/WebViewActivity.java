/*
 * Hosts a single WebViewFragment that loads the URL carried by the launching intent, and sends the
 * back key into the page's history before leaving the screen. Callers build the intent with
 * getWebViewActivityIntent. onPostSetContentView adds the fragment under a fixed tag, and back
 * handling later uses the same tag to look it up. With no URL the fragment isn't added and the
 * progress indicator is hidden.
 */
package wip.android.nowlive.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;

public class WebViewActivity extends BaseToolbarActivity {
    private static final String INTENT_KEY_URL = WebViewActivity.class.getSimpleName() + "#INTENT_KEY_URL";
    private static final String WEBVIEW_FRAG_TAG = WebViewActivity.class.getSimpleName() + "#WEBVIEW_FRAG_TAG";

    /**
     * A null or empty URL leaves the extra out, so onPostSetContentView finds no extra, adds no
     * fragment and only hides progress.
     */
    public static Intent getWebViewActivityIntent(String url, Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra(INTENT_KEY_URL, url);
        }
        return intent;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void onPostSetContentView() {
        Intent intent = getIntent();
        if (getWebViewFragment() != null) {
            // Recreated (e.g. after rotation): the restored fragment keeps showing the page.
            return;
        }
        if (intent.hasExtra(INTENT_KEY_URL)) {
            String url = intent.getStringExtra(INTENT_KEY_URL);
            WebViewFragment frag = WebViewFragment.newInstance(url);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, frag, WEBVIEW_FRAG_TAG)
                    .commit();
        } else {
            toggleProgressVisibility(false);
        }
    }

    @Override
    public void onBackPressed() {
        WebViewFragment frag = getWebViewFragment();
        // Back first steps through the WebView's history; only when there is no earlier page does
        // the activity handle it normally and close.
        if (frag != null && frag.canGoBack()) {
            frag.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private WebViewFragment getWebViewFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(WEBVIEW_FRAG_TAG);
        // Gives null when nothing is registered under the tag or a fragment of another type holds
        // it.
        return fragment instanceof WebViewFragment ? (WebViewFragment) fragment : null;
    }
}
