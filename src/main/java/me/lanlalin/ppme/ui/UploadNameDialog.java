/*
 * Dialog for naming a card: the user keeps the default name (APPNAME) or types a custom one, and
 * only with a custom name may tick the card info upload box. bindViews restores the previous
 * choice from DialogData, onCheckedChanged enables the text box and checkbox only for the custom
 * option, and validate writes the choices back into the same DialogData before BaseDialog calls
 * the callback.
 */
package me.lanlalin.ppme.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.util.FormatUtils;
import me.lanlalin.ppme.util.ViewFinder;

final class UploadNameDialog extends BaseDialog implements RadioGroup.OnCheckedChangeListener {
  private View view;

  protected UploadNameDialog(DialogData data, DialogCallback callback) {
    super(data, callback);
  }

  @Override
  protected Dialog createDialog(Context context) {
    view = ViewFinder.inflateFromContext(context, R.layout.dialog_upload_cardname);
    bindViews(view);
    Dialog dialog = new Dialog(context, theme);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(view);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    return dialog;
  }

  @Override
  protected boolean validate() {
      // Runs on submit and always returns true; APPNAME_LOC stores whatever the text box holds
      // even when the default option is chosen, and APPNAME_CUSTOM tells which of the two applies.
      TextView tv_custom_name = ViewFinder.findViewInView(view, R.id.edit_customname);
      data.setValue(DialogData.DialogKey.APPNAME_LOC, tv_custom_name.getText());

      RadioGroup rdgroup_cardname = ViewFinder.findViewInView(view, R.id.btngroup);
      final int checkedId = rdgroup_cardname.getCheckedRadioButtonId();
      // True only for the custom-name button; with no selection the id is -1 and this is false.
      boolean custom_name = (checkedId == R.id.rdbtn_setname);
      data.setValue(DialogData.DialogKey.APPNAME_CUSTOM, custom_name);

      CheckBox chkCardInfo = ViewFinder.findViewInView(view, R.id.check_cardinfo);
      data.setValue(DialogData.DialogKey.UPLOAD_CARDINFO, chkCardInfo.isChecked());
      return true;
  }

  private void bindViews(View view) {
    CharSequence defaultName = data.getValue(DialogData.DialogKey.APPNAME);
    CharSequence inputName = data.getValue(DialogData.DialogKey.APPNAME_LOC);

    String deflab_cardname = ThisApplication.getResString(R.string.lab_card_defname);

    TextView tv_custom_name = ViewFinder.findViewInView(view, R.id.edit_customname);
    tv_custom_name.setText(inputName);
    RadioButton rdbtn_defname = ViewFinder.findViewInView(view, R.id.rdbtn_defname);
    rdbtn_defname.setText(FormatUtils.formatText(deflab_cardname, defaultName));
    CheckBox chkCardInfo = ViewFinder.findViewInView(view, R.id.check_cardinfo);

    // Three starting states: no saved name selects the default; a saved name equal to the default
    // also selects it and empties the box; any other saved name selects custom. E.g. APPNAME
    // "Card" with APPNAME_LOC "Card" opens with an empty box, so a plain submit stores an empty
    // APPNAME_LOC.
    if(TextUtils.isEmpty(inputName)) {
      rdbtn_defname.setChecked(true);
      chkCardInfo.setEnabled(false);
      tv_custom_name.setEnabled(false);
    }
    else if(inputName.equals(defaultName)) {
      rdbtn_defname.setChecked(true);
      chkCardInfo.setEnabled(false);
      tv_custom_name.setEnabled(false);
      tv_custom_name.setText("");
    }
    else {
      RadioButton rdbtn_set_cardname = ViewFinder.findViewInView(view, R.id.rdbtn_setname);
      rdbtn_set_cardname.setChecked(true);
      tv_custom_name.setEnabled(true);
      chkCardInfo.setEnabled(true);
      // UPLOAD_CARDINFO is restored only in this branch; the two default branches leave the
      // checkbox as the layout sets it.
      chkCardInfo.setChecked(data.getBoolean(DialogData.DialogKey.UPLOAD_CARDINFO));
    }

    final RadioGroup rdgroup_cardname = ViewFinder.findViewInView(view, R.id.btngroup);
    // Registered after the initial checks, so the setChecked calls above do not run through
    // onCheckedChanged.
    rdgroup_cardname.setOnCheckedChangeListener(this);
    Button btnCancel = ViewFinder.findViewInView(view, R.id.btnCancel);
    btnCancel.setOnClickListener(this);
    Button btnSubmit = ViewFinder.findViewInView(view, R.id.btnSubmit);
    btnSubmit.setOnClickListener(this);
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
      TextView tv_custom_name = ViewFinder.findViewInView(group, R.id.edit_customname);
      CheckBox chkCardInfo = ViewFinder.findViewInView(view, R.id.check_cardinfo);

      if(checkedId == R.id.rdbtn_setname) {
        tv_custom_name.setEnabled(true);
        chkCardInfo.setEnabled(true);
      }
      else { //defname
        // Leaving the custom option also unticks the upload box, so validate then stores
        // UPLOAD_CARDINFO as false.
        tv_custom_name.setEnabled(false);
        chkCardInfo.setChecked(false);
        chkCardInfo.setEnabled(false);
      }
  }
}
