package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.text.TextUtils;

import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.util.FormatUtils;

/**
 * Card record that keeps the card data both as hex text and as the decoded bytes.
 */
public final class CardInfo extends Syncable {

    final String dataHex;
    final byte[] rawData;

    String cardKey;

    public static final Creator<CardInfo> CREATOR = new CardInfoCreator();
    String cardStation;
    String cardNumber;

    String cardLabel;
    String cardPhone;
    String cardIssuer;

    public CardInfo(String dataHex) {
        // Null becomes empty, so rawData is then a decode of "".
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

    public String getCardStation() {
        return FormatUtils.nullToEmpty(cardStation);
    }

    public void setCardStation(String cardStation) {
        this.cardStation = cardStation;
    }

    /**
     * @return 卡号
     */
    public String getCardNumber() {
        return FormatUtils.nullToEmpty(cardNumber);
    }

    /**
     * 设置卡号
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardKey(String cardKey) {
        this.cardKey = cardKey;
    }

    public String getCardIssuer() {
        return FormatUtils.nullToEmpty(cardIssuer);
    }

    public String getCardPhone() {
        return FormatUtils.nullToEmpty(cardPhone);
    }

    /**
     * @return 是否设置过卡密钥
     */
    public boolean hasCardKey() {
        return !TextUtils.isEmpty(cardKey);
    }

    /**
     * @return 卡密钥
     */
    public String getCardKey() {
        // Unlike the other getters, this may return null. Use hasCardKey() to test for it.
        return cardKey;
    }

    /**
     * Field order here must match the Parcel constructor exactly, after the Syncable fields
     * written by super.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(rawData);
        dest.writeString(dataHex);
        dest.writeString(cardNumber);
        dest.writeString(cardLabel);
        dest.writeString(cardStation);
        dest.writeString(cardIssuer);
        dest.writeString(cardPhone);
        dest.writeString(cardKey);
    }

    public CardInfo(Parcel source) {
        super(source);
        // Both forms are read back as written, so rawData is not decoded again from dataHex.
        this.rawData = source.createByteArray();
        this.dataHex = source.readString();
        this.cardNumber = source.readString();
        this.cardLabel = source.readString();
        this.cardStation = source.readString();
        this.cardIssuer = source.readString();
        this.cardPhone = source.readString();
        this.cardKey = source.readString();
    }

}
