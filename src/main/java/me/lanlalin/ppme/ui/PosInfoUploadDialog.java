/*
 * Dialog for editing one transaction position. createDialog inflates the layout, and fillFields
 * copies the PosInfo from the dialog data into the fields and sets this dialog as click listener
 * for both buttons; the dialog is then shown. validate writes the edited fields back into that
 * same PosInfo object and always returns true. CardFragment.onConfirm reads the position from the
 * same key, so it gets the edited object.
 */
package me.lanlalin.ppme.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.PosInfo;
import me.lanlalin.ppme.ui.DialogData.DialogKey;
import me.lanlalin.ppme.util.FormatUtils;
import me.lanlalin.ppme.util.ViewFinder;

/** 交易地点信息上传对话框 */
final class PosInfoUploadDialog extends BaseDialog {

  /** 对话框中显示的视图 */
  private View dialogView;

  /** 构造对话框 */

  protected PosInfoUploadDialog(final DialogData data, final DialogCallback callback) {
    super(data, callback);
  }

  /** 创建并显示对话框 */

  @Override
  protected Dialog createDialog(final Context context) {
    // Kept in a field because validate reads the fields from it later; validate therefore depends
    // on createDialog having run first.
    dialogView = ViewFinder.inflateFromContext(context, R.layout.dialog_upload_posinfo);

    fillFields(dialogView);
    final Dialog dialog = new Dialog(context, theme);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(dialogView);
    // Touches outside the dialog do not close it.
    dialog.setCanceledOnTouchOutside(false);
    // Shown here as well as returned to the caller.
    dialog.show();

    return dialog;
  }

  @Override
  protected boolean validate() {
    final PosInfo pos = data.getValue(DialogKey.POSINFO);
    final TextView cityText = ViewFinder.findViewInView(dialogView, R.id.edit_city);
    final TextView ownerText = ViewFinder.findViewInView(dialogView, R.id.edit_owner);
    final TextView addrText = ViewFinder.findViewInView(dialogView, R.id.edit_addr);
    final TextView extraText = ViewFinder.findViewInView(dialogView, R.id.edit_extra);
    final Spinner typeSpinner = ViewFinder.findViewInView(dialogView, R.id.edit_type);
    // The tag holds the city, the same value fillFields puts into the city field and
    // addTransLogItem seeds from the card's city.
    pos.setTag(cityText.getText().toString());
    pos.setCustomName(ownerText.getText().toString());
    pos.setUserPosName(addrText.getText().toString());
    pos.setRemark(extraText.getText().toString());
    // The spinner index is stored as the type id, so the spinner entries must stay in the order
    // of the stored values.
    pos.setTypeId(typeSpinner.getSelectedItemPosition());
    return true;
  }

  /** 设置文本框初始文本 */

  private void fillFields(final View view) {
    final PosInfo pos = data.getValue(DialogKey.POSINFO);
    final Spinner typeSpinner = ViewFinder.findViewInView(view, R.id.edit_type);
    final TextView typeText = ViewFinder.findViewInView(view, R.id.lab_type);
    final TextView ownerText = ViewFinder.findViewInView(view, R.id.edit_owner);
    final TextView addrText = ViewFinder.findViewInView(view, R.id.edit_addr);
    final TextView cityText = ViewFinder.findViewInView(view, R.id.edit_city);
    final TextView extraText = ViewFinder.findViewInView(view, R.id.edit_extra);
    final Button cancelBtn = ViewFinder.findViewInView(view, R.id.btnCancel);
    final Button submitBtn = ViewFinder.findViewInView(view, R.id.btnSubmit);
    // Spinner position and type id share one index, as in validate().
    typeSpinner.setSelection(pos.getTypeId());
    // The type label is filled with the position's device id in hex.
    final String fmt = ThisApplication.getResString(R.string.lab_pos_type2);
    typeText.setText(FormatUtils.formatText(fmt, new Object[] { pos.getDeviceIdHex() }));
    ownerText.setText(pos.getName());
    // Prefills the position name, or the name the user entered, through getPosNameOrUser.
    addrText.setText(pos.getPosNameOrUser());
    cityText.setText(pos.getTag());
    extraText.setText(pos.getRemark());
    // Both buttons report to this dialog's own click handling.
    cancelBtn.setOnClickListener(this);
    submitBtn.setOnClickListener(this);
  }
}
