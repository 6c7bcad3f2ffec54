/*
 * Confirming the update prompt starts the update task for the dialog's UpdateInfo and shows a
 * start toast; cancelling does nothing.
 */
package me.lanlalin.ppme.ui;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.UpdateInfo;
import me.lanlalin.ppme.task.TaskFactory;

class UpdateDialogCallback implements DialogCallback {
  final BaseActivity activity;

  UpdateDialogCallback(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onConfirm(DialogData dialogData) {
    UpdateInfo ui = dialogData.getValue(DialogData.DialogKey.UPDATEINFO);
    TaskFactory.startUpdate(activity, ui, true, false);
    ThisApplication.showToast(R.string.hint_update_start);
    // Returning true lets BaseDialog mark the dialog confirmed and dismiss it.
    return true;
  }

  @Override
  public void onCancel(DialogData dialogData) {
  }
}
