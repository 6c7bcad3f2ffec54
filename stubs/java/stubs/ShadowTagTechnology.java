/*
 * Stand-in wiring for the NFC controller under Robolectric: Robolectric's own shadow keeps only a
 * connected flag, so this one calls through to the real BasicTagTechnology, which reaches the
 * stand-in card's INfcTag (see StandInCard).
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagTechnology {
  @RealObject Object realTech;

  @Implementation
  protected void connect() throws IOException {
    reflector(TechReflector.class, realTech).connect();
  }

  @Implementation
  protected void close() throws IOException {
    reflector(TechReflector.class, realTech).close();
  }

  @Implementation
  protected boolean isConnected() {
    return reflector(TechReflector.class, realTech).isConnected();
  }

  @ForType(className = "android.nfc.tech.BasicTagTechnology")
  interface TechReflector {
    @Direct
    void connect() throws IOException;

    @Direct
    void close() throws IOException;

    @Direct
    boolean isConnected();
  }
}
