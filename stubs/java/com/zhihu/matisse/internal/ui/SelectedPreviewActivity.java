// Stand-in for Matisse (com.zhihu.android:matisse, com.zhihu.matisse.internal.ui.SelectedPreviewActivity),
// which no registry serves. Needs its <activity> entry in the app manifest.
package com.zhihu.matisse.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;

/**
 * Shows the chosen item full screen. The button applies the selection; back leaves without it.
 */
public class SelectedPreviewActivity extends Activity {

    public static final String EXTRA_DEFAULT_BUNDLE = "extra_default_bundle";
    public static final String EXTRA_RESULT_BUNDLE = "extra_result_bundle";
    public static final String EXTRA_RESULT_APPLY = "extra_result_apply";

    private final SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SelectionSpec spec = SelectionSpec.getInstance();
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        mSelectedCollection.onCreate(savedInstanceState != null
                ? savedInstanceState : getIntent().getBundleExtra(EXTRA_DEFAULT_BUNDLE));

        FrameLayout root = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button apply = new Button(this);
        apply.setText(android.R.string.ok);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBackResult(true);
                finish();
            }
        });
        root.addView(apply, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);

        // Only the first chosen item is shown, while Matisse's preview pages through all of them.
        // With no image engine set, the screen stays blank.
        if (!mSelectedCollection.asList().isEmpty() && spec.imageEngine != null) {
            Item item = mSelectedCollection.asList().get(0);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (MimeType.GIF.toString().equals(item.mimeType)) {
                spec.imageEngine.loadGifImage(this, metrics.widthPixels, metrics.heightPixels, image, item.getContentUri());
            } else {
                spec.imageEngine.loadImage(this, metrics.widthPixels, metrics.heightPixels, image, item.getContentUri());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(mSelectedCollection.getDataWithBundle());
    }

    @Override
    public void onBackPressed() {
        sendBackResult(false);
        super.onBackPressed();
    }

    /**
     * The bundle sent back always holds the items this screen was given, because, unlike Matisse's
     * preview, nothing here can check or uncheck an item.
     */
    private void sendBackResult(boolean apply) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_BUNDLE, mSelectedCollection.getDataWithBundle());
        intent.putExtra(EXTRA_RESULT_APPLY, apply);
        setResult(Activity.RESULT_OK, intent);
    }
}
