/*
 * On any broadcast it receives, starts ActivityFixNfcDummy; FLAG_ACTIVITY_NEW_TASK is required
 * because a receiver's context is not an Activity.
 */
package me.lanlalin.ppme.nfc.fix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.lanlalin.ppme.ui.ActivityFixNfcDummy;

public class FixNfcBroadcastReceiver extends BroadcastReceiver {  
  
	@Override  
	public void onReceive(Context context, Intent intent) {  
	    Intent dummyIntent = new Intent(context, ActivityFixNfcDummy.class); 
	    dummyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    context.startActivity(dummyIntent); 
    }  
}
