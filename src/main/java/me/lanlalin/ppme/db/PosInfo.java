/*
 * Describes one POS device keyed by its id, which is held both as bytes and as a hex string,
 * together with names, a tag, a remark and an extra string. Each constructor that takes an id
 * derives the other form of it, so the two agree for objects built in code. The display helpers
 * choose among several name fields by priority. setTag falls back to a default tag that
 * setDefaultTag installs. Like the other Syncable types, it writes the base sync fields to a
 * Parcel before its own.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.FormatUtils;

public class PosInfo extends Syncable {

    final byte[] deviceId;
    final String deviceIdHex;

    int typeId;

    /** 消费地名称 */
    String bizName;
    /** Pos 机名称 */
    String posName;
    /** 用户编辑的 Pos 机名称 */
    String userPosName;
    /** 自定义名称 */
    String customName;

    /** 标签 */
    String tag;
    /** 标签默认值 */
    private String defaultTag;
    /** 备注 */
    String remark;

    String extra;

    public static final Parcelable.Creator<PosInfo> CREATOR = new PosInfoCreator();

    /**
     * A null id becomes an empty array, so getDeviceId does not return null for objects built by
     * this constructor.
     */
    public PosInfo(byte[] deviceId) {
        this.deviceId = deviceId == null ? new byte[0] : deviceId;
        this.deviceIdHex = BytesUtils.bytesToHex(this.deviceId);
    }

    public PosInfo(String deviceIdHex) {
        this.deviceIdHex = FormatUtils.nullToEmpty(deviceIdHex);
        this.deviceId = BytesUtils.hexToBytes(this.deviceIdHex);
    }

    /**
     * 是否是同一台设备
     */
    public boolean isSameAs(PosInfo pos) {
        // Devices are compared by hex id, not by byte array identity, so two separate objects with
        // equal hex strings match. A null argument gives false.
        return pos != null && pos.getDeviceIdHex().equals(getDeviceIdHex());
    }

    public String getDeviceIdHex() {
        return deviceIdHex;
    }

    public byte[] getDeviceId() {
        return deviceId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * 获取展示名称，优先使用用户自定义的
     */
    public String getName() {
        // An empty customName counts as unset, so setting it to "" brings bizName back as the
        // name.
        return !TextUtils.isEmpty(customName) ? customName : FormatUtils.nullToEmpty(bizName);
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    /**
     * @return 获取 Pos 机展示名称，优先使用用户编辑的，其次默认名称，最后是设备标识
     */
    public String getDisplayPosName() {
        // Example: with userPosName "" and posName null, the result is the hex id. After posName
        // is set to "A", the result becomes "A".
        return !TextUtils.isEmpty(userPosName) ? userPosName
                : !TextUtils.isEmpty(posName) ? posName : getDeviceIdHex();
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }

    public void setUserPosName(String userPosName) {
        this.userPosName = userPosName;
    }

    /**
     * 获取 Pos 机标签
     */
    public String getTag() {
        return FormatUtils.nullToEmpty(tag);
    }

    public void setDefaultTag(String defaultTag) {
        // Both fields are set, so a later blank setTag restores this value. Calling this after
        // setTag overwrites the tag the user chose.
        this.defaultTag = this.tag = defaultTag;
    }

    public void setTag(String tag) {
        if (tag != null)
            tag = tag.trim();
        // Whitespace-only input trims to empty and is treated like null: the tag reverts to
        // defaultTag, which may itself be null.
        if (TextUtils.isEmpty(tag))
            this.tag = this.defaultTag;
        else
            this.tag = tag;
    }

    /**
     * 获取备注
     */
    public String getRemark() {
        return FormatUtils.nullToEmpty(remark);
    }

    public void setRemark(String remark) { this.remark = remark; }

    public String getExtra() {
        return FormatUtils.nullToEmpty(extra);
    }

    public boolean hasAnyPosName() {
        return !TextUtils.isEmpty(userPosName) || !TextUtils.isEmpty(posName);
    }

    public boolean hasUserPosName() {
        return !TextUtils.isEmpty(userPosName);
    }

    public String getPosNameOrUser() {
        // Uses the same priority as getDisplayPosName but without the device-id fallback, so it
        // gives "" when neither name is set.
        return !TextUtils.isEmpty(userPosName) ? userPosName : FormatUtils.nullToEmpty(posName);
    }

    public String getUserPosName() {
        return FormatUtils.nullToEmpty(userPosName);
    }

    public String getCustomName() {
        return FormatUtils.nullToEmpty(customName);
    }

    /**
     * The order must match the Parcel constructor field for field. The int typeId sits between
     * strings, so moving either side alone shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(deviceId);
        dest.writeString(deviceIdHex);
        dest.writeString(bizName);
        dest.writeString(posName);
        dest.writeString(userPosName);
        dest.writeString(customName);
        dest.writeInt(typeId);
        dest.writeString(defaultTag);
        dest.writeString(tag);
        dest.writeString(remark);
        dest.writeString(extra);
    }

    /**
     * Both id forms are read as written rather than derived from each other.
     */
    public PosInfo(Parcel source) {
        super(source);
        this.deviceId = source.createByteArray();
        this.deviceIdHex = source.readString();
        this.bizName = source.readString();
        this.posName = source.readString();
        this.userPosName = source.readString();
        this.customName = source.readString();
        this.typeId = source.readInt();
        this.defaultTag = source.readString();
        this.tag = source.readString();
        this.remark = source.readString();
        this.extra = source.readString();
    }

}
