/*
 * Shows a web page in a WebView, taking the URL from the arguments set by newInstance. When its
 * view is created the fragment loads the URL and asks the hosting BaseToolbarActivity to show its
 * progress indicator. The custom WebViewClient hides the indicator again when a page finishes, and
 * passes tel: and mailto: links to other apps instead of loading them. canGoBack and goBack expose
 * the WebView's history so the host activity can route the back key.
 */
package wip.android.nowlive.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.util.ActivityIntentUtils;
import wip.android.nowlive.util.Log;

public class WebViewFragment extends Fragment {
    private static final String ARGS_KEY_URL = WebViewFragment.class.getSimpleName() + "#ARGS_KEY_URL";

    private WebView mWebView;

    /**
     * The URL is kept in the arguments bundle, so it comes back with the fragment when the
     * fragment is recreated.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment frag = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_URL, url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.setWebViewClient(new MyWebViewClient());
        String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            // Progress shown here stays on until onPageFinished in MyWebViewClient hides it.
            toggleProgressVisibility(true);
            mWebView.loadUrl(url);
        } else {
            toggleProgressVisibility(false);
        }
    }

    private BaseToolbarActivity getToolbarActivity() {
        // A host that isn't a BaseToolbarActivity, or a detached fragment whose getActivity is
        // null, fails the instanceof check, so toggleProgressVisibility quietly does nothing.
        return getActivity() instanceof BaseToolbarActivity ? (BaseToolbarActivity) getActivity() : null;
    }

    private void toggleProgressVisibility(boolean isVisible) {
        if (getToolbarActivity() != null) {
            getToolbarActivity().toggleProgressVisibility(isVisible);
        }
    }

    private String getUrl() {
        return getArguments() != null && getArguments().containsKey(ARGS_KEY_URL) ?
                getArguments().getString(ARGS_KEY_URL) : null;
    }

    public boolean canGoBack() {
        // False until onViewCreated has assigned the WebView.
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the link was handled here; false lets the WebView
            // load it itself. A tel: link opens the dialer with the number. If no app can take it,
            // the error is logged and the method falls through to return false.
            if (url.startsWith("tel:")) {
                Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(tel);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    Log.e(WebViewFragment.class.getSimpleName(), "Unable to open phone intent");
                }
            } else if (url.startsWith("mailto:")) {
                url = url.replaceFirst("mailto:", "");

                return ActivityIntentUtils.sendEmail(url.trim(), getActivity());
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            toggleProgressVisibility(false);
        }
    }
}
