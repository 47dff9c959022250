// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.data.EmoticonPageSetEntity), which no registry serves.
package sj.keyboard.data;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.interfaces.PageViewInstantiateListener;

/**
 * A set of emoticon pages, cut from one list of emoticons by its Builder.
 */
public class EmoticonPageSetEntity<T> extends PageSetEntity<EmoticonPageEntity> {

    EmoticonPageSetEntity(List<EmoticonPageEntity> pageEntityList, boolean showIndicator, String iconUri, int iconTint) {
        super(pageEntityList, showIndicator, iconUri, iconTint);
    }

    public static class Builder<T> {

        private int line;
        private int row;
        private EmoticonPageEntity.DelBtnStatus delBtnStatus = EmoticonPageEntity.DelBtnStatus.GONE;
        private List<? extends T> emoticonList = new ArrayList<>();
        private PageViewInstantiateListener pageViewInstantiateListener;
        private boolean showIndicator = true;
        private String iconUri;
        private int iconTint;

        public Builder<T> setLine(int line) {
            this.line = line;
            return this;
        }

        public Builder<T> setRow(int row) {
            this.row = row;
            return this;
        }

        public Builder<T> setShowDelBtn(EmoticonPageEntity.DelBtnStatus delBtnStatus) {
            this.delBtnStatus = delBtnStatus;
            return this;
        }

        public Builder<T> setEmoticonList(List<? extends T> emoticonList) {
            this.emoticonList = emoticonList;
            return this;
        }

        public Builder<T> setIPageViewInstantiateItem(PageViewInstantiateListener pageViewInstantiateListener) {
            this.pageViewInstantiateListener = pageViewInstantiateListener;
            return this;
        }

        public Builder<T> setShowIndicator(boolean showIndicator) {
            this.showIndicator = showIndicator;
            return this;
        }

        public Builder<T> setIconUri(String iconUri) {
            this.iconUri = iconUri;
            return this;
        }

        public Builder<T> setIconTint(int colorRes) {
            this.iconTint = colorRes;
            return this;
        }

        public EmoticonPageSetEntity<T> build() {
            int perPage = Math.max(1, delBtnStatus.isShow() ? line * row - 1 : line * row);
            List<EmoticonPageEntity> pages = new ArrayList<>();
            for (int start = 0; start < emoticonList.size(); start += perPage) {
                int end = Math.min(start + perPage, emoticonList.size());
                EmoticonPageEntity<T> page = new EmoticonPageEntity<>(
                        new ArrayList<T>(emoticonList.subList(start, end)), line, row, delBtnStatus);
                page.setIPageViewInstantiateItem(pageViewInstantiateListener);
                pages.add(page);
            }
            return new EmoticonPageSetEntity<>(pages, showIndicator, iconUri, iconTint);
        }
    }
}
