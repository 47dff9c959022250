/*
 * Keeps one space file as a greenDAO row keyed by its resource id, with its owner, operator, type,
 * content, room, user, title and flags for public and traceable. No column can hold the tags list
 * or the security wall directly. Each one goes through a converter that turns it into JSON text on
 * write and back into an object on read. The key is a String the caller supplies, not a generated
 * number, so two files with the same resource id cannot be stored as separate rows.
 */
package com.syvonix.finochat.model.db;

import com.syvonix.finochat.model.space.SecurityWall;

import java.util.List;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Convert;

@Entity
public class SpaceFile {
    /**
     * greenDAO generates nothing for a String key, so the resource id has to be set before the
     * file is saved.
     */
    @Id
    private String resourceID;
    /**
     * Long rather than long, so a missing index is kept as null instead of 0. timestamp below
     * works the same way.
     */
    private Long index;
    private String operator;
    private String type;
    private String content;
    private String owner;
    private String from;
    /**
     * Plain booleans, so a flag never set reads false, both here and after a load.
     */
    private boolean isPublic;
    private boolean traceable;
    private Long timestamp;
    private String spaceType;
    private String userId;
    private String roomId;
    private String title;
    /**
     * Nothing in this class derives pinyin or initials from title, so whoever builds the row must
     * fill them in.
     */
    private String pinyin;
    private String initials;
    /**
     * StringListConverter writes the list as a JSON array, for example ["a","b"] for tags a and b,
     * and parses that text back on load. A null list stays null in both directions.
     */
    @Convert(converter = StringListConverter.class, columnType = String.class)
    private List<String> tags;
    /**
     * SecurityWallConverter stores the wall as Gson JSON, and the column is null when no wall is
     * set.
     */
    @Convert(converter = SecurityWallConverter.class, columnType = String.class)
    private SecurityWall securityWall;

    /**
     * Takes every stored field in declaration order. tags and securityWall arrive as objects and
     * are converted only when the row is written.
     */
    public SpaceFile(String resourceID, Long index, String operator, String type, String content, String owner, String from, boolean isPublic, boolean traceable, Long timestamp, String spaceType, String userId, String roomId, String title, String pinyin, String initials, List<String> tags, SecurityWall securityWall) {
        this.resourceID = resourceID;
        this.index = index;
        this.operator = operator;
        this.type = type;
        this.content = content;
        this.owner = owner;
        this.from = from;
        this.isPublic = isPublic;
        this.traceable = traceable;
        this.timestamp = timestamp;
        this.spaceType = spaceType;
        this.userId = userId;
        this.roomId = roomId;
        this.title = title;
        this.pinyin = pinyin;
        this.initials = initials;
        this.tags = tags;
        this.securityWall = securityWall;
    }

    /**
     * Leaves the object fields null and the flags false, so the row can be filled through the
     * setters.
     */
    public SpaceFile() {
    }

    public String getResourceID() {
        return this.resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public Long getIndex() {
        return this.index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public String getOperator() {
        return this.operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getFrom() {
        return this.from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean getIsPublic() {
        return this.isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean getTraceable() {
        return this.traceable;
    }

    public void setTraceable(boolean traceable) {
        this.traceable = traceable;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSpaceType() {
        return this.spaceType;
    }

    public void setSpaceType(String spaceType) {
        this.spaceType = spaceType;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPinyin() {
        return this.pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getInitials() {
        return this.initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public SecurityWall getSecurityWall() {
        return this.securityWall;
    }

    public void setSecurityWall(SecurityWall securityWall) {
        this.securityWall = securityWall;
    }
}
