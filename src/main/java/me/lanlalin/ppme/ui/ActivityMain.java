/*
 * Card screen: it turns an NFC tag, or a Card already in the intent extras, into one fragment per
 * card application. A raw tag goes out as event 1001 to host 100, and onBusinessEvent either shows
 * read progress or, once the read ends, passes the reply's Card to showCard. The menu's update
 * check sends event 1021, and its reply goes to handleUpdateInfo.
 */
package me.lanlalin.ppme.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import me.lanlalin.ppme.BitFlags;
import me.lanlalin.ppme.R;
import me.lanlalin.ppme.nfc.NfcForegroundDispatch;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums;

public final class ActivityMain extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // After one second MainStartTask calls checkAppUpdate, which does nothing unless this window
    // has focus at that moment.
    new Handler().postDelayed(new MainStartTask(this), 1000);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Replays the launch intent once, so a card or tag delivered at launch is handled, and not again
    // on a later resume.
    onNewIntent(getIntent());
    setIntent(new Intent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if(intent == null) {
      return;
    }

    // A Card already read, e.g. one forwarded by the welcome screen through launchActivity, is
    // shown directly without another read.
    Card initialCard = intent.getParcelableExtra("KEY_NFC_TAGOBJ");
    if(initialCard != null) {
      showCard(initialCard);
      return;
    }
    
    if(NfcForegroundDispatch.hasTag(intent)) {
      Bundle data = new Bundle();
      data.putParcelable("KEY_NFC_TAGOBJ", NfcForegroundDispatch.getTag(intent));
      dispatchEvent(100, 1001, BitFlags.lowBits24(0), data);
    }
  }

  @Override
  protected void checkUpdate() {
    dispatchEvent(100, 1021, BitFlags.lowBits24(0), null);
    showProgressRes(R.string.app_name, R.string.evt_checkupdate);
  }

  @Override
  protected void onBusinessEvent(int srcHostId, int eventId, int info, Bundle data) {
    if(srcHostId != 100) {
      return;
    }

    switch(eventId) {
    case 1001:
      // While isBit30Set holds, maskLow24(info) picks the ReadStatus whose label is shown as
      // progress; otherwise the read has ended and the dialog is closed.
      if(BitFlags.isBit30Set(info)) {
        final int resId = CardEnums.ReadStatus.fromIndex(BitFlags.maskLow24(info)).getLabelRes();
        showProgressRes(R.string.app_name, resId);
      }
      else {
        dismissDialogs();
        if(BitFlags.isBit24Clear(info) && data != null) {
          Card initialCard = data.getParcelable("KEY_NFC_TAGOBJ");
          if(initialCard != null) {
            showCard(initialCard);
          }
        }
      }
      break;
    
    // Reply to checkUpdate; handleSystemEvent claims 1021 only from host 101, so this one from
    // host 100 reaches here.
    case 1021:
      dismissDialogs();
      handleUpdateInfo(info, data);
      break;
    }
  }

  /**
   * Removes fragments tagged Fragment_0, Fragment_1 and so on up to the first missing tag, so tags
   * must stay contiguous from 0, then adds one CardFragment per application or one
   * EmptyCardFragment. E.g. a card with 3 applications adds Fragment_0 to Fragment_2; the next
   * call removes those and stops at Fragment_3.
   */
  private void showCard(Card card) {
    final FragmentManager fm = getFragmentManager();
  
    //Remove All Fragments
    FragmentTransaction ft = fm.beginTransaction();
    ft.disallowAddToBackStack();
    for(int i = 0;true ; ++i) {
      Fragment f = fm.findFragmentByTag(fragmentTag(i));
      if(f == null) {
        break;
      }

      ft.remove(f);
    }
    ft.commit();
    
    //Add Fragments
    ft = fm.beginTransaction();
    ft.disallowAddToBackStack();

    final int appCount = card.getApplicationCount();
    if(appCount == 0) {
      EmptyCardFragment f = new EmptyCardFragment();
      f.setCard(card);
      ft.add(R.id.content, f, fragmentTag(0));
    }
    else {
      for(int i = 0; i < appCount; ++i) {
        Application app = card.getApplication(i);
        CardFragment f = new CardFragment();
        f.setCard(card);
        f.setApplication(app);
        ft.add(R.id.content, f, fragmentTag(i));
      }
    }
    ft.commit();
  }
  
  private String fragmentTag(int index) {
    return "Fragment_" + index;
  }
}
