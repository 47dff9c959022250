// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.interfaces.EmoticonDisplayListener),
// which no registry serves.
package sj.keyboard.interfaces;

import android.view.ViewGroup;

import sj.keyboard.adpater.EmoticonsAdapter;

/**
 * Binds one cell of an emoticon page: an emoticon, or the delete button (isDelBtn) with a null emoticon.
 */
public interface EmoticonDisplayListener<T> {

    void onBindView(int position, ViewGroup parent, EmoticonsAdapter.ViewHolder viewHolder, T t, boolean isDelBtn);
}
