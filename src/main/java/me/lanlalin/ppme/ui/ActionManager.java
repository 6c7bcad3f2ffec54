/*
 * Builds a hint's clickable links and runs their actions. buildHintLinks parses the hint's HTML
 * and wires every action span to one shared ActionParams, or cuts the links out when there is no
 * application. ActionParams.execute opens the rename or transaction place dialog and then records
 * the action in the user action database.
 */
package me.lanlalin.ppme.ui;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableStringBuilder;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.db.UserAction;
import me.lanlalin.ppme.db.UserActionDatabase;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.HtmlSpans;
import me.lanlalin.ppme.nfc.bean.HtmlSpans.TagHandler.ActionListener;
import me.lanlalin.ppme.nfc.bean.HtmlSpans.TagHandler.ActionSpan;
import me.lanlalin.ppme.ui.DialogData.DialogKey;

/** Turns the action tags of a hint into links and runs the actions they name. */
final class ActionManager {

  /**
   * Parses the hint with HtmlSpans.TagHandler; every action span it makes runs through one
   * ActionParams. Without an application the action links are removed with their text.
   */
  static CharSequence buildHintLinks(final Activity activity, final String hint,
      final DialogCallback callback, final Application application) {
    // The cast relies on fromHtml returning a SpannableStringBuilder, which the deletions below
    // need.
    final SpannableStringBuilder text =
        (SpannableStringBuilder) Html.fromHtml(hint, null, new HtmlSpans.TagHandler());
    final ActionParams params = new ActionParams(activity, callback, application);
    // getSpans returns an array, so deleting text inside the loop leaves the iteration intact.
    // Each span's start and end are read live, after earlier deletions have shifted them.
    for (final ActionSpan span : text.getSpans(0, text.length(), ActionSpan.class)) {
      if (application == null) {
        // The empty page has no application for an action to act on: its links are left out.
        text.delete(text.getSpanStart(span), text.getSpanEnd(span));
        text.removeSpan(span);
      } else {
        span.setListener(params);
      }
    }
    return text;
  }

  /** An action's context: the activity that shows its dialog, and the callback for the result. */
  static final class ActionParams implements ActionListener {
    final Activity activity;
    final DialogCallback callback;
    final Application application;

    ActionParams(final Activity activity, final DialogCallback callback,
        final Application application) {
      this.activity = activity;
      this.callback = callback;
      this.application = application;
    }

    @Override
    public void onAction(final String action, final Object... args) {
      execute(action, args);
    }

    /** Each action run is recorded as a user action, labelled with the application's name. */
    void execute(final String action, final Object... args) {
      if ("action_rename".equals(action)) {
        final DialogData data = new DialogData(R.string.action_card_chgname,
            activity.getString(R.string.action_card_chgname));
        data.setValue(DialogKey.APPNAME, application.getString(CardProperty.APPNAME));
        data.setValue(DialogKey.APPNAME_LOC, application.getString(CardProperty.APPNAME_LOC));
        data.setValue(DialogKey.UPLOAD_CARDINFO,
            application.getBoolean(CardProperty.FLAG_UPLOAD_EXTRAINFO));
        new UploadNameDialog(data, callback).show(activity);
      } else if ("action_posid".equals(action)) {
        final DialogData data = new DialogData(R.string.action_pos_uploadinfo,
            activity.getString(R.string.action_pos_uploadinfo));
        // The place must arrive as the first argument; with no arguments, args[0] throws.
        data.setValue(DialogKey.POSINFO, args[0]);
        new PosInfoUploadDialog(data, callback).show(activity);
      } else {
        // Unknown action names end here, so only the two known actions are ever recorded.
        return;
      }
      // Recorded as soon as the dialog is shown, before the user submits or cancels. Without an
      // application the label is empty.
      UserActionDatabase.insert(activity, new UserAction(
          application == null ? "" : application.getString(CardProperty.APPNAME), action, null));
    }
  }
}
