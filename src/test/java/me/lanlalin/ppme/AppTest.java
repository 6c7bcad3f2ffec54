package me.lanlalin.ppme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.lanlalin.ppme.ui.ActivityMain;
import me.lanlalin.ppme.ui.ActivityWellcome;
import me.lanlalin.ppme.ui.CardFragment;
import stubs.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Before
  public void newProcess() {
    Phone.newProcess();
  }

  @Test
  public void launcherShowsSplashWithVersionLabel() throws Exception {
    Activity splash = Phone.launch().front();

    assertTrue(splash instanceof ActivityWellcome);
    TextView label = splash.findViewById(R.id.label_app_version);
    assertEquals(View.VISIBLE, label.getVisibility());
    assertEquals(ThisApplication.getVersionName(), label.getText().toString());
  }

  @Test
  public void tagReadByMainServiceComesBackAsUnknownCardPage() throws Exception {
    Phone phone = Phone.launch();
    phone.tap(StandInCard.parse("uid 04A1B2C3\ntech NfcA sak=00 atqa=0400"));

    Activity main = phone.front();
    assertTrue(main instanceof ActivityMain);
    Fragment page = main.getFragmentManager().findFragmentByTag("Fragment_0");
    assertTrue(page instanceof CardFragment);
    assertNull(main.getFragmentManager().findFragmentByTag("Fragment_1"));
    TextView name = page.getView().findViewById(R.id.text_card_name);
    assertEquals(main.getString(R.string.app_unknown), name.getText().toString());
  }
}
