// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.widget.EmoticonsToolBarView), which no registry serves.
package sj.keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import sj.keyboard.data.PageSetEntity;
import sj.keyboard.utils.imageloader.ImageBase;

/**
 * One icon per emoticon set; a click picks the set, and the current set's icon is highlighted.
 */
public class EmoticonsToolBarView extends HorizontalScrollView {

    private static final int ITEM_WIDTH_DP = 50;
    private static final int ITEM_PADDING_DP = 8;
    private static final int SELECTED_COLOR = 0x1F000000;

    private final LinearLayout mItems;
    private OnToolBarItemClickListener mItemClickListener;

    public EmoticonsToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItems, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addToolItemView(final PageSetEntity pageSetEntity) {
        float density = getResources().getDisplayMetrics().density;
        ImageView icon = new ImageView(getContext());
        int padding = (int) (ITEM_PADDING_DP * density);
        icon.setPadding(padding, padding, padding, padding);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        String iconUri = pageSetEntity.getIconUri();
        if (ImageBase.Scheme.DRAWABLE.belongsTo(iconUri)) {
            int resId = getResources().getIdentifier(ImageBase.Scheme.DRAWABLE.crop(iconUri), "drawable",
                    getContext().getPackageName());
            if (resId != 0) {
                icon.setImageResource(resId);
            }
        }
        if (pageSetEntity.getIconTint() != 0) {
            icon.setColorFilter(ContextCompat.getColor(getContext(), pageSetEntity.getIconTint()));
        }
        icon.setTag(pageSetEntity);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onToolBarItemClick(pageSetEntity);
                }
            }
        });
        mItems.addView(icon, new LinearLayout.LayoutParams((int) (ITEM_WIDTH_DP * density),
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setToolBtnSelect(String uuid) {
        for (int i = 0; i < mItems.getChildCount(); i++) {
            View item = mItems.getChildAt(i);
            boolean selected = ((PageSetEntity) item.getTag()).getUuid().equals(uuid);
            item.setBackgroundColor(selected ? SELECTED_COLOR : 0);
            if (selected) {
                smoothScrollTo(Math.max(0, item.getLeft() - (getWidth() - item.getWidth()) / 2), 0);
            }
        }
    }

    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        mItemClickListener = listener;
    }

    public interface OnToolBarItemClickListener {

        void onToolBarItemClick(PageSetEntity pageSetEntity);
    }
}
