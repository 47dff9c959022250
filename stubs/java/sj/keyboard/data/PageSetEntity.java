// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.data.PageSetEntity), which no registry serves.
package sj.keyboard.data;

import java.util.List;
import java.util.UUID;

/**
 * A set of pages with its toolbar icon (an ImageBase uri, tinted with a colour resource when not 0).
 */
public class PageSetEntity<T extends PageEntity> {

    protected final String uuid = UUID.randomUUID().toString();
    protected final List<T> mPageEntityList;
    protected final boolean isShowIndicator;
    protected final String mIconUri;
    protected final int mIconTint;

    protected PageSetEntity(List<T> pageEntityList, boolean showIndicator, String iconUri, int iconTint) {
        mPageEntityList = pageEntityList;
        isShowIndicator = showIndicator;
        mIconUri = iconUri;
        mIconTint = iconTint;
    }

    public String getUuid() {
        return uuid;
    }

    public int getPageCount() {
        return mPageEntityList.size();
    }

    public List<T> getPageEntityList() {
        return mPageEntityList;
    }

    public boolean isShowIndicator() {
        return isShowIndicator;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public int getIconTint() {
        return mIconTint;
    }
}
