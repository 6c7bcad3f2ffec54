/*
 * Shows the aboutus layout in a window that lets touches outside it reach windows behind and is
 * still notified of those outside touches.
 */
package me.lanlalin.ppme.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import me.lanlalin.ppme.R;

public class AboutUsActivity extends BaseActivity {  
  
	@Override  
	protected void onCreate(Bundle savedInstanceState)  
	{  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.aboutus);
		setWindowFlags();
	  }
	
	private void setWindowFlags() {  
	    Window win = getWindow();  
	    // Each setFlags call masks only its own flag, so the second call keeps the first flag set.
	    win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);  
	    win.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);  
	  
   }
    
}
