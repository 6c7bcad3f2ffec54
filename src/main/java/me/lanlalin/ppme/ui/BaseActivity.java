/*
 * Shared screen plumbing for menu actions, back-press guarding, event routing and the app update
 * flow. Events enter at onEvent and pass through handleSystemEvent, which owns update status and
 * update info, before subclasses see them in onBusinessEvent or onOtherEvent. An update-info event
 * leads through UpdateConfirmDialog and UpdateDialogCallback to TaskFactory, and a later
 * update-status event leads to checkAppUpdate installing the APK.
 */
package me.lanlalin.ppme.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import me.lanlalin.ppme.BitFlags;
import me.lanlalin.ppme.MainService;
import me.lanlalin.ppme.MessageDispatcher;
import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.UpdateInfo;
import me.lanlalin.ppme.nfc.NfcForegroundDispatch;
import me.lanlalin.ppme.util.AppUtils;

/**
 * Base for all screens. While resumed, it is registered with MessageDispatcher and enables NFC
 * foreground dispatch; it also shows progress dialogs.
 */
abstract class BaseActivity extends Activity implements MessageDispatcher.EventListener {
  /**
   * Ignores Back until 800 ms after the window gains focus, and again from any loss of focus; a
   * new instance starts out guarding.
   */
  private final BackPressGuard backPressGuard = new BackPressGuard();
  private ProgressHelper progressHelper;
  /**
   * Id returned by register in onResume, kept so onPause can unregister the same listener.
   */
  private int registrationId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    progressHelper = new ProgressHelper(this);
  }

  @Override
  public void onBackPressed() {
    if(!backPressGuard.isGuarding()) {
          super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
      // checkUpdate is empty here, so this item does nothing on screens that do not override it,
      // as ActivityMain does.
      case R.id.action_checkupdate:
        checkUpdate();
        break;
      case R.id.action_share:
        shareApp();
        break;
      case R.id.action_about:
        openAbout();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
      }

      return handled;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if(hasFocus) {
      backPressGuard.guardFor(800);
    } else {
      backPressGuard.setGuard(true);
    }
  }

  /**
   * Passes info through BitFlags.lowBits24, then hands the event to the shared MessageDispatcher
   * instance.
   */
  public void dispatchEvent(int destHostId, int eventId, int info, Bundle data) {
    info = BitFlags.lowBits24(info);
    MessageDispatcher.getInstance().dispatch(destHostId, eventId, info, data);
  }

  @Override
  public void onEvent(int hostId, int eventId, int info, Bundle data) {
    // Only an info with isBit31Set goes to system and then business handling; any other info goes
    // to onOtherEvent.
    if(BitFlags.isBit31Set(info)) {
      if(!handleSystemEvent(hostId, eventId, info, data)) {
        onBusinessEvent(hostId, eventId, info, data);
      }
    }
    else {
      onOtherEvent(hostId, eventId, info, data);
    }
  }

  /**
   * Returns true when it consumed the event: 1022 from host 100, or 1021 or 1022 from host 101.
   * Anything else, e.g. 1021 from host 100, returns false and goes on to onBusinessEvent.
   */
  protected boolean handleSystemEvent(int srcHostId, int eventId, int info, Bundle data) {
    boolean handled = true;
    if(srcHostId == 100 && eventId == 1022) {
      handleUpdateStatus(info, data);
    }
    else if(srcHostId == 101) {
      switch(eventId) {
      case 1021:
        handleUpdateInfo(info, data);
        break;

      case 1022:
        handleUpdateStatus(info, data);
        break;

      default: handled = false;
      }
    }
    else {
      handled = false;
    }

    return handled;
  }

  private void handleUpdateStatus(int info, Bundle data) {
    // Acts only when isBit24Clear; data must then be non-null, as getBoolean is called on it
    // directly. The app flag leads to an install attempt, the data flag only to a toast.
    if(BitFlags.isBit24Clear(info)) {
      final boolean updateApp = data.getBoolean("KEY_UPDATE_STATUS_APP");
      if(updateApp) {
        checkAppUpdate();
      }

      final boolean updateData = data.getBoolean("KEY_UPDATE_STATUS_DATA");
      if(updateData) {
        ThisApplication.showToast(R.string.evt_update_dataok);
      }
    }
  }

  protected void checkAppUpdate() {
    // Without window focus, e.g. while another window has it, the install is skipped here and not
    // retried by this method.
    if(!hasWindowFocus()) {
      return;
    }

    // Any exception from getUpdateApk or installApk is passed to
    // ThisApplication.onApkInstallFailed instead of propagating.
    try {
      AppUtils.installApk(this, ThisApplication.getUpdateApk());
    }
    catch(Exception e) {
      ThisApplication.onApkInstallFailed();
    }
  }

  protected void handleUpdateInfo(int info, Bundle data) {
    // Does nothing when the bit 24 check fails or data is null; a missing UpdateInfo counts as no
    // update and shows the hint toast.
    if(BitFlags.isBit24Clear(info) && data != null) {
      UpdateInfo ui = data.getParcelable("KEY_UPDATE_INFO");
      if(ui != null && ui.hasAppUpdate()) {
        showUpdateDialog(ui);
      }
      else {
        ThisApplication.showToast(R.string.hint_noupdate);
      }
    }
  }

  private void showUpdateDialog(UpdateInfo ui) {
    // sShowing is static and is set and cleared by UpdateConfirmDialog, so a second prompt is
    // refused while one is up on any screen.
    if(UpdateConfirmDialog.sShowing) {
      return;
    }

    int titleResId = R.string.action_app_update;
    CharSequence title = getString(titleResId);
    DialogData dd = new DialogData(titleResId, title);
    dd.setValue(DialogData.DialogKey.UPDATEINFO, ui);
    new UpdateConfirmDialog(dd, new UpdateDialogCallback(this)).show(this);
  }

  protected void onBusinessEvent(int srcHostId, int eventId, int info, Bundle data) {
  }

  protected void onOtherEvent(int srcHostId, int eventId, int info, Bundle data) {
  }

  @Override
  protected void onResume() {
    super.onResume();

    registrationId = MessageDispatcher.getInstance().register(this);
    startMainService();
    NfcForegroundDispatch.enableDispatch(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    NfcForegroundDispatch.disableDispatch(this);
    MessageDispatcher.getInstance().unregister(registrationId);
    dismissDialogs();
  }

  protected void startMainService() {
    ThisApplication.launchService(MainService.class);
  }

  /**
   * The new intent's extras are replaced by bundle; ActivityMain relies on this to receive the
   * Card.
   */
  protected void launchActivity(Class<? extends Activity> clazz, Bundle bundle) {
    Intent intent = new Intent(this, clazz).replaceExtras(bundle);
    startActivity(intent);
  }

  protected void dismissDialogs() {
    progressHelper.dismiss();
  }

  protected void showProgressRes(int titleResId, int labelResId) {
    final String label = getString(titleResId);
    showProgress(label, labelResId);
  }

  protected void showProgress(CharSequence label, int labelResId) {
    progressHelper.show(label, labelResId);
  }

  /**
   * Shares the fixed site address as plain text, with ThisApplication's share subject, through any
   * app that accepts ACTION_SEND.
   */
  protected void shareApp() {
    if(!TextUtils.isEmpty("http://www.cardreader.example")) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_SUBJECT, ThisApplication.getShareSubject());
      intent.putExtra(Intent.EXTRA_TEXT, "http://www.cardreader.example");
      intent.setType("text/plain");
      startActivity(intent);
    }
  }

  protected void openAbout() {
    launchActivity(ActivityAbout.class, null);
  }

  protected void checkUpdate() {
  }

  /**
   * Handler that posts itself: run clears the guard when the delay passes, on the looper of the
   * thread that built the activity.
   */
  private static final class BackPressGuard extends Handler implements Runnable {
    private boolean guard;

    BackPressGuard() {
      setGuard(true);
    }

    @Override
    public void run() {
      setGuard(false);
    }

    boolean isGuarding() {
      return guard;
    }

    void setGuard(boolean guard) {
      this.guard = guard;
    }

    void guardFor(long delayMillis) {
      postDelayed(this, delayMillis);
    }
  }
}
