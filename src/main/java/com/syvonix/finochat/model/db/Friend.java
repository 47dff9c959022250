/*
 * Contact entity that greenDAO stores and that is passed between components as a Parcelable.
 * toFcid is the primary key. pinyin and chara are @Transient, so they travel in a Parcel but are
 * never stored. The static helpers compare the server part of two user ids, and look up a stored
 * contact's bot flag through the shared DaoSession.
 */
package com.syvonix.finochat.model.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvonix.finochat.repository.DbService;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

@Entity
public class Friend implements Parcelable {
    /** Stands for "no row" where a stream cannot carry null. */
    public static final Friend NULL_FRIEND = new Friend();

    @Id
    public String toFcid;
    public String roomId;
    public String remark;
    public boolean isBot;
    /** Spelling of the display name, filled by the contact list before sorting. */
    @Transient
    public String pinyin;
    /** Index letter shown above the first contact of each letter. */
    @Transient
    public String chara;

    public Friend(String toFcid, String roomId, String remark, boolean isBot) {
        this.toFcid = toFcid;
        this.roomId = roomId;
        this.remark = remark;
        this.isBot = isBot;
    }

    public Friend() {
    }

    public String getToFcid() {
        return this.toFcid;
    }

    public void setToFcid(String toFcid) {
        this.toFcid = toFcid;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean getIsBot() {
        return this.isBot;
    }

    public void setIsBot(boolean isBot) {
        this.isBot = isBot;
    }

    /** True when both ids are on the same homeserver: "@a:host" and "@b:host". */
    public static boolean sameDomain(String userId, String otherUserId) {
        if (userId == null || otherUserId == null) {
            return false;
        }
        return domain(userId).equals(domain(otherUserId));
    }

    private static String domain(String userId) {
        // Only the first colon counts, so everything after it, a port included, forms the domain:
        // "@a:host:8448" gives "host:8448", which does not match "@b:host".
        int index = userId.indexOf(':');
        return index < 0 ? "" : userId.substring(index + 1);
    }

    /** True when the stored contact with this id is a bot. */
    public static boolean isBot(String userId) {
        // load looks the contact up by primary key and returns null when no row exists, which
        // makes the result false.
        Friend friend = DbService.INSTANCE.getDaoSession().getFriendDao().load(userId);
        return friend != null && friend.isBot;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; if one side changes without
     * the other, every later field is misread.
     */
    protected Friend(Parcel in) {
        toFcid = in.readString();
        roomId = in.readString();
        remark = in.readString();
        // isBot travels as one byte, 1 for true and 0 for false.
        isBot = in.readByte() != 0;
        pinyin = in.readString();
        chara = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toFcid);
        dest.writeString(roomId);
        dest.writeString(remark);
        dest.writeByte((byte) (isBot ? 1 : 0));
        dest.writeString(pinyin);
        dest.writeString(chara);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
