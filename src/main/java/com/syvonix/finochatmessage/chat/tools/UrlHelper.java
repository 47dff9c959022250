/*
 * Watches a chat input box and, once typing pauses, checks whether the text starts with a web
 * address; if so it asks the server for a link preview and shows it in a popup view, otherwise it
 * hides the popup. The constructor wires everything only when the URL-message feature and the
 * preview setting are both on; otherwise all fields stay null and the public getters return empty
 * strings. mCurrentUrl is shared between request and response so that only the latest address can
 * fill the popup.
 */
package com.syvonix.finochatmessage.chat.tools;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.syvonix.finochat.model.room.UrlPreviewReq;
import com.syvonix.finochat.model.room.UrlPreviewResp;
import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochat.rest.RetrofitUtil;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.chat.ui.UrlPreviewPopView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.gallarel.androidsdk.util.Log;

@SuppressLint("CheckResult")
public class UrlHelper {
    private static final String TAG = "UrlHelper";
    private static final String REGEX_URL = "^(((http[s]?)://)|www\\.)([\\w-]+.)+[\\w-]+(/[\\w-./?%&=]*)?";

    private EditText mEditText;
    private RxAppCompatActivity mActivity;
    private UrlPreviewPopView mUrlPopView;

    /**
     * Address whose preview was last requested; cleared when the text stops being a URL, so late
     * responses for older addresses are dropped.
     */
    private String mCurrentUrl;

    /**
     * While true, text changes are not checked.
     */
    private boolean mIgnoreTextUpdate;

    public UrlHelper(RxAppCompatActivity activity, EditText editText) {
        if (SessionKt.getFinoFeature().isURLMessage()) {
            if (!SessionKt.getFinoAppConfig().setting.urlPreview){
                return;
            }
            mActivity = activity;
            mEditText = editText;

            mUrlPopView = activity.findViewById(R.id.url_preview_pop_view);
            addListeners();
        }
    }

    private void addListeners() {
        // Debounce waits until 300 ms pass without a change, so each pause in typing yields one
        // check; debounce emits off the main thread, which is why results are moved back before
        // checkUrl touches the popup.
        RxTextView.textChanges(mEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .filter(sequence -> !mIgnoreTextUpdate)
                .switchMap(Observable::just)
                .compose(mActivity.bindToLifecycle())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::checkUrl, (e) -> {
                    Log.e(TAG, e.getLocalizedMessage());
                });
    }

    private void checkUrl(CharSequence url) {
        // The validity test runs on a computation thread; a non-URL is signalled as an error so
        // the error branch can hide the popup.
        Single.create((SingleOnSubscribe<CharSequence>) e -> {
            if (isUrl(url)) {
                e.onSuccess(url);
            } else {
                e.onError(new Throwable());
            }
        }).compose(mActivity.bindToLifecycle())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(validUrl -> {
                    loadUrlInfo(validUrl.toString());
                }, (e) -> {
                    mCurrentUrl = null;
                    mUrlPopView.dismiss();
                });
    }

    private static boolean isUrl(CharSequence input) {
        if (TextUtils.isEmpty(input) || input.length() < 4) {
            return false;
        }
        Pattern patt = Pattern.compile(REGEX_URL, Pattern.CASE_INSENSITIVE);
        Matcher matcher = patt.matcher(input);
        return matcher.find();
    }

    private void loadUrlInfo(final String url) {
        // Set before the request so onLoadUrlSucceed can compare it with the address the response
        // belongs to.
        mCurrentUrl = url;

        Log.i(TAG, "loadUrlInfo url == " + url);

        final UrlPreviewReq req = new UrlPreviewReq("url", url);
        RetrofitUtil.apiService()
                .getUrlPreview(req)
                .switchMap(resp -> Observable.just(resp).subscribeOn(Schedulers.io()))
                .compose(mActivity.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((urlPreviewResp) -> {
                    onLoadUrlSucceed(url, urlPreviewResp);
                }, (e) -> {
                    onLoadUrlFailed(url, e);
                });
    }

    private void onLoadUrlFailed(String url, Throwable e) {
        // Hides the popup only when the failed address is still the whole input text, so an error
        // for an older address leaves the current preview alone.
        if (TextUtils.equals(url, mEditText.getText().toString())) {
            mUrlPopView.dismiss();
        }
        Log.e(TAG, e.getLocalizedMessage());
    }

    private void onLoadUrlSucceed(String url, UrlPreviewResp resp) {
        if (!TextUtils.equals(mCurrentUrl, url)) {
            return;
        }

        // A preview without a title is treated as no preview.
        if (TextUtils.isEmpty(resp.title)) {
            mUrlPopView.dismiss();
        } else {
            // The popup body is the full input text, not just the matched address.
            updateUrlPreviewPopView(mEditText.getText().toString(), resp.title, resp.description, resp.domain, resp.url, resp.image);
            mUrlPopView.show();
        }
    }

    private void updateUrlPreviewPopView(String body, String title, String description, String domain, String url, String image) {
        mUrlPopView.setBody(body);
        mUrlPopView.setTitle(title);
        mUrlPopView.setDescription(description);
        mUrlPopView.setDomain(domain);
        mUrlPopView.setUrl(url);
        mUrlPopView.setImage(image);
    }

    public void setIgnoreTextUpdate(boolean ignore) {
        mIgnoreTextUpdate = ignore;
    }

    public boolean isPopViewShowing() {
        // False whenever previews were disabled in the constructor, since the popup is then null.
        return mUrlPopView != null && mUrlPopView.getVisibility() == View.VISIBLE;
    }

    public String getTitle() {
        return mUrlPopView == null ? "" : mUrlPopView.getTitle();
    }

    public String getDescription() {
        return mUrlPopView == null ? "" : mUrlPopView.getDescription();
    }

    public String getBody() {
        return mUrlPopView == null ? "" : mUrlPopView.getBody();
    }

    public String getUrl() {
        return mUrlPopView == null ? "" : mUrlPopView.getUrl();
    }

    public String getDomain() {
        return mUrlPopView == null ? "" : mUrlPopView.getDomain();
    }

    public String getImage() {
        return mUrlPopView == null ? "" : mUrlPopView.getImage();
    }
}
