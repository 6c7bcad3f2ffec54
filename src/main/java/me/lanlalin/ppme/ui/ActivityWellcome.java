/*
 * Welcome screen: it shows a layered animated cover and a version label that opens the about
 * screen when tapped. One second after creation it tries checkAppUpdate, and after 100 ms it
 * replays the launch intent through onNewIntent. A tag in an intent is sent for reading as event
 * 1001; the replies drive a progress dialog and, on completion, pass the reply bundle to
 * ActivityMain.
 */
package me.lanlalin.ppme.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import me.lanlalin.ppme.BitFlags;
import me.lanlalin.ppme.R;
import me.lanlalin.ppme.anim.BounceDrawable;
import me.lanlalin.ppme.anim.CrossFadeDrawable;
import me.lanlalin.ppme.nfc.NfcForegroundDispatch;
import me.lanlalin.ppme.nfc.bean.CardEnums;

public final class ActivityWellcome extends BaseActivity {
  private TextView versionLabel;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wellcome);
    
    Drawable[] arrayDrawable=new Drawable[2];  
    arrayDrawable[0]=CrossFadeDrawable.create(this, R.drawable.sya01, R.drawable.sya09);//将第一个图片进行封装  
     
    arrayDrawable[1]=BounceDrawable.create(this, R.drawable.syp01);//将第二个图片封装  
    LayerDrawable layerDrawable=new LayerDrawable(arrayDrawable);//使用LayerDrawable将两个图片放在一起
    ImageView coverA=findViewById(R.id.covera);
    coverA.setImageDrawable(layerDrawable);//为ImageView添加图片

    
    versionLabel = findViewById(R.id.label_app_version);
    versionLabel.setOnClickListener(new AboutClickListener(this));
    
    
    new Handler().postDelayed(new AppUpdateTask(this), 1000);
    
    
    // re-handle the launch intent shortly after start
    new Handler().postDelayed(new IntentRetryTask(this), 100);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Unlike ActivityMain, this does not look for a Card extra; only a raw tag starts a read.
    if(NfcForegroundDispatch.hasTag(intent)) {
      Bundle data = new Bundle();
      data.putParcelable("KEY_NFC_TAGOBJ", NfcForegroundDispatch.getTag(intent));
      dispatchEvent(100, 1001, BitFlags.lowBits24(0), data);
    }
  }

  @Override
  protected void onBusinessEvent(int srcHostId, int eventId, int info, Bundle data) {
    if(srcHostId != 100) {
      return;
    }

    switch(eventId) {
    case 1001:
      if(BitFlags.isBit30Set(info)) {
        final int resId = CardEnums.ReadStatus.fromIndex(BitFlags.maskLow24(info)).getLabelRes();
        showProgressRes(R.string.app_name, resId);
      }
      else {
        dismissDialogs();
        // The reply bundle becomes ActivityMain's intent extras, where onNewIntent reads the Card
        // under KEY_NFC_TAGOBJ; finish keeps Back from returning to the welcome screen.
        if(BitFlags.isBit24Clear(info)) {
          launchActivity(ActivityMain.class, data);
          finish();
        }
      }
      break;
    }
  }
}
