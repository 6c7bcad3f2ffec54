/*
 * Returning false from onConfirm keeps the dialog open; onCancel runs when it is dismissed
 * unconfirmed.
 */
package me.lanlalin.ppme.ui;

public interface DialogCallback {
  boolean onConfirm(DialogData dialogData);
  void onCancel(DialogData dialogData);
}
