/*
 * Payment application that stores its APPID as a hex string when built, the form that
 * Card.findApplication compares against.
 */
package me.lanlalin.ppme.nfc.bean;

import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.util.BytesUtils;

/** 金融类应用 */
public class PaymentApplication extends Application {
    public PaymentApplication(byte... appId) {
        put(CardProperty.APPID, BytesUtils.bytesToHex(appId));
    }
}
