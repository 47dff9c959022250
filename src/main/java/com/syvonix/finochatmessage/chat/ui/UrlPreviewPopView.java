/*
 * A collapsible strip inside a RelativeLayout that holds a link preview's URL, title, domain,
 * image, description and body. Only the title and domain are shown in text views; the other fields
 * are stored for callers to read back. show grows its height from 0 to 75dp. dismiss shrinks it
 * from its current height to 0 and then hides it. Both animations run for 150 ms with a linear
 * interpolator.
 */
package com.syvonix.finochatmessage.chat.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvonix.finochatmessage.R;

import org.jetbrains.anko.DimensionsKt;

public class UrlPreviewPopView extends RelativeLayout {
    /**
     * Milliseconds; show and dismiss both use it.
     */
    private static final int ANIMATION_DURATION = 150;

    private String mUrl;
    private String mTitle;
    private TextView mTxtTitle;
    private String mDomain;
    private TextView mTxtDomain;
    private String mImage;
    private String mDescription;
    private String mBody;

    public UrlPreviewPopView(Context context) {
        super(context);
        initView();
    }

    public UrlPreviewPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UrlPreviewPopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View rootView = inflate(getContext(), R.layout.view_pop_url_preview, this);
        mTxtTitle = rootView.findViewById(R.id.tv_title);
        mTxtDomain = rootView.findViewById(R.id.tv_domain);
        rootView.findViewById(R.id.iv_close).setOnClickListener((v) -> dismiss());
    }

    /**
     * Each animation frame writes the value into the layout height and reapplies the params. The
     * cast requires the parent to be a RelativeLayout.
     */
    private ValueAnimator createAnimator(int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener((ValueAnimator valueAnimator) -> {
            int value = (Integer) valueAnimator.getAnimatedValue();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.height = value;
            setLayoutParams(layoutParams);
        });
        return animator;
    }

    /**
     * Sets GONE only when the animation ends, so the strip keeps its place in the layout while it
     * collapses. There is no visibility check, so a call while hidden runs a 0-to-0 animation.
     */
    public void dismiss() {
        ValueAnimator heightAnimator = createAnimator(getHeight(), 0);
        heightAnimator.setDuration(ANIMATION_DURATION);
        heightAnimator.setInterpolator(new LinearInterpolator());
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
        heightAnimator.start();
    }

    public String getBody() {
        return mBody;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getImage() {
        return mImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDomain(String domain) {
        mDomain = domain;
        if (mTxtDomain != null) {
            mTxtDomain.setText(domain);
        }
    }

    public void setImage(String image) {
        mImage = image;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mTxtTitle != null) {
            mTxtTitle.setText(title);
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Returns early when already visible, so repeated calls don't restart the grow animation.
     * VISIBLE is set before the animation starts so that the growing height is drawn.
     */
    public void show() {
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        ValueAnimator heightAnimator = createAnimator(0, DimensionsKt.dip(getContext(), 75));
        heightAnimator.setDuration(ANIMATION_DURATION);
        heightAnimator.setInterpolator(new LinearInterpolator());
        heightAnimator.start();
    }

}
