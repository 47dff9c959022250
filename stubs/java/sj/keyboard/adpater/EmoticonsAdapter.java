// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.adpater.EmoticonsAdapter), which no registry serves.
// The fork shows each emoticon as text (ViewHolder.tv_emoticon) and takes no click listener: the display
// listener binds the cell and its clicks.
package sj.keyboard.adpater;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.interfaces.EmoticonDisplayListener;

/**
 * The cells of one emoticon page, the delete button among them where the page puts it.
 */
public class EmoticonsAdapter extends BaseAdapter {

    private static final int DEFAULT_ITEM_HEIGHT_DP = 48;

    protected final Context mContext;
    protected final EmoticonPageEntity mEmoticonPageEntity;
    protected final ArrayList<Object> mData = new ArrayList<>();
    protected int mDelbtnPosition = -1;
    protected EmoticonDisplayListener mOnDisPlayListener;

    public EmoticonsAdapter(Context context, EmoticonPageEntity emoticonPageEntity) {
        mContext = context;
        mEmoticonPageEntity = emoticonPageEntity;
        mData.addAll(emoticonPageEntity.getEmoticonList());
        EmoticonPageEntity.DelBtnStatus delBtnStatus = emoticonPageEntity.getDelBtnStatus();
        if (delBtnStatus == EmoticonPageEntity.DelBtnStatus.FOLLOW) {
            mDelbtnPosition = mData.size();
            mData.add(null);
        } else if (delBtnStatus == EmoticonPageEntity.DelBtnStatus.LAST) {
            int max = emoticonPageEntity.getLine() * emoticonPageEntity.getRow();
            while (mData.size() < max) {
                mData.add(null);
            }
            mDelbtnPosition = mData.size() - 1;
        }
    }

    public void setOnDisPlayListener(EmoticonDisplayListener onDisPlayListener) {
        mOnDisPlayListener = onDisPlayListener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder(mContext);
            convertView = viewHolder.rootView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The library clamps each cell height between its default item size and a multiple of it.
        // This stub uses the page height divided by its line count with no clamping, and falls
        // back to 48dp only when that result is zero or less.
        int pageHeight = parent.getParent() instanceof View ? ((View) parent.getParent()).getMeasuredHeight() : 0;
        int itemHeight = pageHeight / mEmoticonPageEntity.getLine();
        if (itemHeight <= 0) {
            itemHeight = (int) (DEFAULT_ITEM_HEIGHT_DP * mContext.getResources().getDisplayMetrics().density);
        }
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        if (mOnDisPlayListener != null) {
            mOnDisPlayListener.onBindView(position, parent, viewHolder, mData.get(position), position == mDelbtnPosition);
        }
        return convertView;
    }

    public static class ViewHolder {

        public View rootView;
        public LinearLayout ly_root;
        public TextView tv_emoticon;

        /**
         * The library inflates each cell from its item layout. This stub builds it in code
         * instead: a centred LinearLayout holding one 24sp TextView.
         */
        ViewHolder(Context context) {
            ly_root = new LinearLayout(context);
            ly_root.setGravity(Gravity.CENTER);
            tv_emoticon = new TextView(context);
            tv_emoticon.setGravity(Gravity.CENTER);
            tv_emoticon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            ly_root.addView(tv_emoticon, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rootView = ly_root;
        }
    }
}
