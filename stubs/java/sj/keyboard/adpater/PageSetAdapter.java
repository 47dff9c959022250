// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.adpater.PageSetAdapter), which no registry serves.
package sj.keyboard.adpater;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import sj.keyboard.data.PageEntity;
import sj.keyboard.data.PageSetEntity;

/**
 * Lays the pages of all its page sets, in order, into one pager.
 */
public class PageSetAdapter extends PagerAdapter {

    private final ArrayList<PageSetEntity> mPageSetEntities = new ArrayList<>();

    public ArrayList<PageSetEntity> getPageSetEntities() {
        return mPageSetEntities;
    }

    public void add(PageSetEntity pageSetEntity) {
        if (pageSetEntity != null) {
            mPageSetEntities.add(pageSetEntity);
        }
    }

    /**
     * The pager position of the first page of the set.
     */
    public int getPageSetStartPosition(PageSetEntity pageSetEntity) {
        int start = 0;
        for (PageSetEntity entity : mPageSetEntities) {
            if (entity == pageSetEntity) {
                return start;
            }
            start += entity.getPageCount();
        }
        return 0;
    }

    public PageEntity getPageEntity(int position) {
        for (PageSetEntity entity : mPageSetEntities) {
            if (position < entity.getPageCount()) {
                return (PageEntity) entity.getPageEntityList().get(position);
            }
            position -= entity.getPageCount();
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (PageSetEntity entity : mPageSetEntities) {
            count += entity.getPageCount();
        }
        return count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getPageEntity(position).instantiateItem(container, position, null);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
