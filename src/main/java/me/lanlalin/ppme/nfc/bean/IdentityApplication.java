/*
 * Marks an identity-card application; it adds no fields or behavior to Application.
 */
package me.lanlalin.ppme.nfc.bean;

/** 身份证类应用 */
public class IdentityApplication extends Application {
    public IdentityApplication() {
    }
}
