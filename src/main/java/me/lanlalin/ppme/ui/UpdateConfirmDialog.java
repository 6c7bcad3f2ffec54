/*
 * Update prompt that shows the remote and installed version names and the note from the UpdateInfo
 * in DialogData, with cancel and submit buttons handled by BaseDialog. The static sShowing flag is
 * true from creation until dismissal, which lets BaseActivity refuse a second prompt.
 */
package me.lanlalin.ppme.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.UpdateInfo;
import me.lanlalin.ppme.util.FormatUtils;
import me.lanlalin.ppme.util.ViewFinder;

final class UpdateConfirmDialog extends BaseDialog {
  private View view;
  
  static boolean sShowing = false;

    protected UpdateConfirmDialog(DialogData data, DialogCallback callback) {
        super(data, callback);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        sShowing = false;
    }

    @Override
    protected Dialog createDialog(Context context) {
        sShowing = true;
        view = ViewFinder.inflateFromContext(context, R.layout.dialog_confirm_update);
        bindViews(view);

        // Uses the shared BaseDialog theme; touches outside do not close it, so the user has to
        // press a button or Back.
        Dialog dialog = new Dialog(context, theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private void bindViews(View view) {
        // UPDATEINFO must be set, because the field reads below fail on null.
        UpdateInfo ui = data.getValue(DialogData.DialogKey.UPDATEINFO);
        String versionFormat = ThisApplication.getResString(R.string.lab_update_version);
        String noteFormat = ThisApplication.getResString(R.string.lab_update_detail);

        TextView labVersion = ViewFinder.findViewInView(view, R.id.labVersion);
        // The remote version name is passed before the installed version name.
        labVersion.setText(FormatUtils.formatText(versionFormat, ui.remoteAppVersionName, ui.appVersionName));

        TextView labDetail = ViewFinder.findViewInView(view, R.id.labDetail);
        labDetail.setText(FormatUtils.formatText(noteFormat, ui.note));

        Button btnCancel = ViewFinder.findViewInView(view, R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        Button btnSubmit = ViewFinder.findViewInView(view, R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
    }
}
