/*
 * Sorts member wrappers by their first-letter value, pinning two special values to the ends and
 * settling other pairs by pinyin.
 */
package com.syvonix.finochat.modules.room.detail.tools;

import android.text.TextUtils;

import com.syvonix.finochat.modules.room.detail.model.RoomMemberWrapper;

import java.util.Comparator;

public class PinyinComparator implements Comparator<RoomMemberWrapper> {

    /**
     * "@" 排在最前，"#" 排在最后，其余按拼音排序
     */
    @Override
    public int compare(RoomMemberWrapper o1, RoomMemberWrapper o2) {

        String currentFirstLetter = o1.getFirstLetter();
        String targetFirstLetter = o2.getFirstLetter();

        // Two members that both sort under "@" or both under "#" are treated as equal.
        if (TextUtils.equals(currentFirstLetter, targetFirstLetter)
                && (TextUtils.equals(currentFirstLetter, "@") || TextUtils.equals(currentFirstLetter, "#"))) {
            return 0;
        } else if (TextUtils.equals(currentFirstLetter, "@") || TextUtils.equals(targetFirstLetter, "#")) {
            return -1;
        } else if (TextUtils.equals(currentFirstLetter, "#") || TextUtils.equals(targetFirstLetter, "@")) {
            return 1;
        } else {
            // Plain String order by character code, so "Zhang" sorts before "li".
            return o1.getPinyin().compareTo(o2.getPinyin());
        }
    }
}
