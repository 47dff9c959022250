// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.data.EmoticonPageEntity), which no registry serves.
package sj.keyboard.data;

import java.util.List;

/**
 * One page of emoticons: line rows of row cells, with the delete button where DelBtnStatus says.
 */
public class EmoticonPageEntity<T> extends PageEntity<EmoticonPageEntity> {

    private final List<T> mEmoticonList;
    private final int mLine;
    private final int mRow;
    private final DelBtnStatus mDelBtnStatus;

    public EmoticonPageEntity(List<T> emoticonList, int line, int row, DelBtnStatus delBtnStatus) {
        mEmoticonList = emoticonList;
        mLine = line;
        mRow = row;
        mDelBtnStatus = delBtnStatus;
    }

    public List<T> getEmoticonList() {
        return mEmoticonList;
    }

    public int getLine() {
        return mLine;
    }

    public int getRow() {
        return mRow;
    }

    public DelBtnStatus getDelBtnStatus() {
        return mDelBtnStatus;
    }

    public enum DelBtnStatus {
        GONE, FOLLOW, LAST;

        public boolean isShow() {
            return this != GONE;
        }
    }
}
