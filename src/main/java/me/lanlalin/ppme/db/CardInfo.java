/*
 * Holds one card's record: the hex string it was built from, the bytes decoded from that string,
 * and optional text fields for label, default name, AID, issuer, phone and a saved summary. Each
 * string getter wraps its field in nullToEmpty, except getSummary. The object travels through a
 * Parcel: Syncable's sync fields are written first, then this class's fields in a fixed order that
 * the Parcel constructor reads back in the same order.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.text.TextUtils;

import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.FormatUtils;

public final class CardInfo extends Syncable {

    final String dataHex;
    final byte[] rawData;

    String summary;

    public static final Creator<CardInfo> CREATOR = new CardInfoCreator();
    String defaultName;
    String appId;

    String cardLabel;
    String cardPhone;
    String cardIssuer;

    /**
     * dataHex is normalised before it is decoded, so rawData comes from the stored string and not
     * from the raw argument.
     */
    public CardInfo(String dataHex) {
        this.dataHex = FormatUtils.nullToEmpty(dataHex);
        this.rawData = BytesUtils.hexToBytes(this.dataHex);
    }

    public String getDataHex() {
        return dataHex;
    }

    /**
     * @return 卡的标签
     */
    public String getCardLabel() {
        return FormatUtils.nullToEmpty(cardLabel);
    }

    /**
     * 设置卡标签
     */
    public void setCardLabel(String label) {
        this.cardLabel = label;
    }

    public String getDefaultName() {
        return FormatUtils.nullToEmpty(defaultName);
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    /**
     * @return 应用 AID
     */
    public String getAppId() {
        return FormatUtils.nullToEmpty(appId);
    }

    /**
     * 设置应用 AID
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCardIssuer() {
        return FormatUtils.nullToEmpty(cardIssuer);
    }

    public String getCardPhone() {
        return FormatUtils.nullToEmpty(cardPhone);
    }

    /**
     * @return 是否保存过卡片摘要
     */
    public boolean hasSummary() {
        return !TextUtils.isEmpty(summary);
    }

    /**
     * @return 卡片摘要
     */
    public String getSummary() {
        // Unlike the other getters, this may return null. Use hasSummary() to test for it.
        return summary;
    }

    /**
     * The write order must match the Parcel constructor: bytes, hex, appId, cardLabel,
     * defaultName, cardIssuer, cardPhone, summary. Swapping two strings on only one side would
     * silently swap their values on read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(rawData);
        dest.writeString(dataHex);
        dest.writeString(appId);
        dest.writeString(cardLabel);
        dest.writeString(defaultName);
        dest.writeString(cardIssuer);
        dest.writeString(cardPhone);
        dest.writeString(summary);
    }

    /**
     * rawData is read from the parcel as written instead of being decoded from dataHex again.
     */
    public CardInfo(Parcel source) {
        super(source);
        this.rawData = source.createByteArray();
        this.dataHex = source.readString();
        this.appId = source.readString();
        this.cardLabel = source.readString();
        this.defaultName = source.readString();
        this.cardIssuer = source.readString();
        this.cardPhone = source.readString();
        this.summary = source.readString();
    }

}
