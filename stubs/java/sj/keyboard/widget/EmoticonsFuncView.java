// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.widget.EmoticonsFuncView), which no registry serves.
package sj.keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import sj.keyboard.adpater.PageSetAdapter;
import sj.keyboard.data.PageSetEntity;

/**
 * Pages through all emoticon pages and tells its listener where in which set the user is.
 */
public class EmoticonsFuncView extends ViewPager {

    protected PageSetAdapter mPageSetAdapter;
    protected int mCurrentPagePosition;
    private OnIndicatorListener mOnIndicatorListener;

    public EmoticonsFuncView(Context context) {
        this(context, null);
    }

    public EmoticonsFuncView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                checkPageChange(position);
                mCurrentPagePosition = position;
            }
        });
    }

    public void setAdapter(PageSetAdapter adapter) {
        super.setAdapter(adapter);
        mPageSetAdapter = adapter;
        mCurrentPagePosition = 0;
        if (mOnIndicatorListener == null || adapter == null || adapter.getPageSetEntities().isEmpty()) {
            return;
        }
        PageSetEntity pageSetEntity = adapter.getPageSetEntities().get(0);
        mOnIndicatorListener.playTo(0, pageSetEntity);
        mOnIndicatorListener.emoticonSetChanged(pageSetEntity);
    }

    public void setCurrentPageSet(PageSetEntity pageSetEntity) {
        if (mPageSetAdapter == null || pageSetEntity == null) {
            return;
        }
        setCurrentItem(mPageSetAdapter.getPageSetStartPosition(pageSetEntity));
    }

    private void checkPageChange(int position) {
        if (mPageSetAdapter == null || mOnIndicatorListener == null) {
            return;
        }
        int start = 0;
        for (PageSetEntity pageSetEntity : mPageSetAdapter.getPageSetEntities()) {
            int size = pageSetEntity.getPageCount();
            if (start + size > position) {
                if (mCurrentPagePosition < start || mCurrentPagePosition >= start + size) {
                    mOnIndicatorListener.playTo(position - start, pageSetEntity);
                    mOnIndicatorListener.emoticonSetChanged(pageSetEntity);
                } else {
                    mOnIndicatorListener.playBy(mCurrentPagePosition - start, position - start, pageSetEntity);
                }
                return;
            }
            start += size;
        }
    }

    public void setOnIndicatorListener(OnIndicatorListener listener) {
        mOnIndicatorListener = listener;
    }

    public interface OnIndicatorListener {

        void playTo(int position, PageSetEntity pageSetEntity);

        void playBy(int oldPosition, int newPosition, PageSetEntity pageSetEntity);

        void emoticonSetChanged(PageSetEntity pageSetEntity);
    }
}
