/*
 * Keeps one ProgressDialog for an activity. It is created on the first show, reused by later
 * calls, and forgotten on dismiss, so the next show builds a new one. run reloads the message from
 * the stored resource id while the dialog is showing. cancelMessageUpdate removes any posts of run
 * queued on the dialog's decor view. onDismiss clears pendingAction.
 */
package me.lanlalin.ppme.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Window;

final class ProgressHelper implements DialogInterface.OnDismissListener, Runnable {

  /** 当前所属Activity */
  private Activity activity;

  /** 显示进度条对话框 */
  private ProgressDialog progressDialog;

  /**
   * Resource id of the current message, which run reads again.
   */
  private int messageResId;

  /** 待执行的动作，对话框消失时清空 */
  private DialogData pendingAction;

  ProgressHelper(final Activity hostActivity) {
    activity = hostActivity;
  }

  /** 显示进度条对话框 */
  void show(CharSequence message, int messageId) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setIndeterminate(false); // 非模糊进度条
      progressDialog.setCanceledOnTouchOutside(false); // 禁止触摸关闭
      progressDialog.setOnDismissListener(this);
    } else {
      // On reuse, queued message refreshes are removed before the message changes.
      cancelMessageUpdate();
    }

    // 设置显示消息
    messageResId = messageId;
    progressDialog.setMessage(activity.getString(messageId));

    progressDialog.show();
  }

  /** 取消进度条显示 */
  void dismiss() {
    cancelMessageUpdate();
    if (progressDialog != null) {
      // The listener is removed first, so this dismissal does not call onDismiss and pendingAction
      // keeps its value.
      progressDialog.setOnDismissListener(null);
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  /** 取消消息更新的回调 */

  void cancelMessageUpdate() {
    if (progressDialog != null) {
      Window window;
      window = progressDialog.getWindow();
      // Removes only queued posts of this Runnable from the decor view.
      window.getDecorView().removeCallbacks(this);
    }
  }

  /** 对话框显示时刷新消息文字 */

  @Override
  public void run() {
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.setMessage(activity.getString(messageResId));
      }
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    pendingAction = null;
  }
}
