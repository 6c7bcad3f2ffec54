/*
 * Base for single-use confirm and cancel dialogs: subclasses build and show the Dialog in
 * createDialog, and clicks flow through onClick to validate and the DialogCallback. Dismissal
 * reports cancel unless confirmed, then clears data, callback and dialog, so each instance serves
 * one showing.
 */
package me.lanlalin.ppme.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import me.lanlalin.ppme.R;

abstract class BaseDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {
  /**
   * Static, so one theme serves every dialog; set it before show, since createDialog reads it.
   */
  protected static int theme;

  public static void setTheme(int theme) {
    BaseDialog.theme = theme;
  }

    protected DialogData data;
    protected DialogCallback callback;

    protected Dialog dialog;
    protected boolean confirmed;

    protected BaseDialog(DialogData data, DialogCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    protected boolean validate() {
        return true;
    }

    protected abstract Dialog createDialog(Context context);

    public void show(Context context) {
        dialog = createDialog(context);
        dialog.setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(!confirmed) {
            callback.onCancel(data);
        }

        confirmed = false;
        data = null;
        callback = null;
        this.dialog = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // If validate or onConfirm returns false the dialog stays open; confirmed is set only
            // after both pass, so onDismiss then skips onCancel.
            if(validate()) {
                boolean ok = callback.onConfirm(data);
                if(!ok) {
                    return;
                }
            }
            else {
                return;
            }
            confirmed = true;
        }

        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
      // Any view other than btnCancel, e.g. btnSubmit, counts as the positive button.
      final int id = v.getId();
      if(id == R.id.btnCancel) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
      }
      else {
        onClick(dialog, DialogInterface.BUTTON_POSITIVE);
      }
    }
}
