/*
 * Starts the app from its launcher activity through Phone, with the update and sync settings
 * pointing at a local StandInServer. It prints the visible text of the front screen and saves a
 * PNG of it. With the `card` property set, it first prints the splash, taps the loaded card and
 * then shows whichever screen follows. `describe` walks the view tree depth-first and collects
 * every visible non-empty TextView. `saveScreen` draws the decor view into a bitmap; native
 * graphics mode makes that drawing produce real pixels.
 */
package me.lanlalin.ppme;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInCard;
import stubs.StandInServer;

/**
 * Starts the app under Robolectric from its launcher activity, as Android would, prints what the
 * screen shows and saves a screenshot to target/screen.png. With -Dcard=FILE it then taps that
 * stand-in card (stubs/cards) on the splash and shows the screen that follows. The app's update
 * and sync server is the stand-in StandInServer on this machine.
 * Run: mvn test -Dtest=StartApp [-Dcard=stubs/cards/NAME.txt]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    // try-with-resources closes the server even when launching or tapping throws.
    try (StandInServer server = StandInServer.start()) {
      // Set before launch, so the app's very first update and sync requests go to this server.
      ThisApplication.putSetting("update_server", server.url());
      ThisApplication.putSetting("sync_server", server.url());
      Phone phone = Phone.launch();
      // The empty default means no card is tapped; a given path is resolved against the working
      // directory.
      String card = System.getProperty("card", "");
      if (!card.isEmpty()) {
        System.out.println(describe(phone.front()));
        phone.tap(StandInCard.load(Paths.get(card)));
      }
      System.out.println(describe(phone.front()));
      saveScreen(phone.front(), new File("target/screen.png"));
    }
  }

  /** The visible text of a screen, one view a line. */
  static String describe(Activity activity) {
    StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
    // Starting at the decor view also takes in the action bar and title, not only the content
    // layout.
    collect(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Buttons and edit fields are TextViews too, so their text is listed as well; empty texts are
    // skipped.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }

  static void saveScreen(Activity activity, File file) throws Exception {
    View decor = activity.getWindow().getDecorView();
    // The decor view's size after layout sets the size of the picture; a width or height of zero
    // makes `createBitmap` throw.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // Creates `target` if needed; the result of `mkdirs` is not checked, so a failure shows up at
    // the stream below.
    file.getParentFile().mkdirs();
    try (FileOutputStream stream = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("screenshot: " + file.getPath());
  }
}
