/*
 * Adds nothing to BaseActivity; it inherits its event, NFC and menu handling.
 */
package me.lanlalin.ppme.ui;

public final class ActivityBusiness extends BaseActivity {
}
