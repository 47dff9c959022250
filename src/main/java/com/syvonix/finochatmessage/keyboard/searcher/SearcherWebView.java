/*
 * Shows an answer's page in a web view with close, send and forward controls. The constructor
 * inflates the control bar and puts a WebViewFragment into the host activity's fragmentContainer,
 * reusing one already there. loadUrl records which answer is shown, and the send and forward
 * buttons wired by setCallback report that answer. The forward button is hidden when the app
 * config turns forwarding off or the isSwan feature check is true.
 */
package com.syvonix.finochatmessage.keyboard.searcher;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvonix.finochat.modules.common.WebViewFragment;
import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.model.knowledge.Answer;

public class SearcherWebView {
    private View mView;
    private ImageView mWebClose;
    private TextView mWebSend;
    private ImageView mWebForward;

    private Answer mAnswer;

    private WebViewFragment webViewFragment;
    private View.OnClickListener mCloseClickListener;

    public SearcherWebView(LayoutInflater llfInflater) {
        bindView(llfInflater);
        // The inflater's context must be a FragmentActivity, otherwise this cast throws
        // ClassCastException.
        initWebViewFragment((FragmentActivity) llfInflater.getContext());
    }

    private void bindView(LayoutInflater llfInflater) {
        mView = llfInflater.inflate(R.layout.view_searcher_webview, null);
        mWebClose = mView.findViewById(R.id.searcher_web_close);
        mWebSend = mView.findViewById(R.id.searcher_web_send);
        mWebForward = mView.findViewById(R.id.searcher_web_forward);
        if (!SessionKt.getFinoAppConfig().chat.forward || SessionKt.getFinoFeature().isSwan()) {
            mWebForward.setVisibility(View.GONE);
        }
    }

    private void initWebViewFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // An existing fragment in the container is kept and reused instead of being replaced by a
        // new one.
        webViewFragment = (WebViewFragment) fragmentManager.findFragmentById(R.id.fragmentContainer);
        if (webViewFragment == null) {
            webViewFragment = new WebViewFragment();
            webViewFragment.setCanGoBack(false);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragmentContainer, webViewFragment);
            // commit() is asynchronous, so the fragment is attached only when the transaction
            // runs.
            transaction.commit();
        }
    }

    public View getView() {
        return mView;
    }

    public void loadUrl(String mData, Answer answer) {
        mAnswer = answer;
        webViewFragment.loadUrl(mData);
    }

    public void setCallback(SearcherCallback callback) {
        // The lambdas read mAnswer at click time, so they report the answer stored by the latest
        // loadUrl, or null before any load.
        mWebSend.setOnClickListener(v -> callback.onSend(mAnswer));
        mWebForward.setOnClickListener(v -> callback.onForward(mAnswer));
    }

    public void setCloseListener(View.OnClickListener onClickListener) {
        mWebClose.setOnClickListener(onClickListener);
    }
}
