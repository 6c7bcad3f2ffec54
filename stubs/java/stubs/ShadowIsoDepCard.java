/*
 * Stand-in wiring for the NFC controller under Robolectric: Robolectric's IsoDep shadow answers
 * from a queue; this one calls through to the real IsoDep, which reaches the stand-in card.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(IsoDep.class)
public class ShadowIsoDepCard extends ShadowTagTechnology {
  @RealObject IsoDep realIsoDep;

  @Implementation
  protected void __constructor__(Tag tag) {
    reflector(IsoDepReflector.class, realIsoDep).__constructor__(tag);
  }

  @Implementation
  protected byte[] transceive(byte[] data) throws IOException {
    return reflector(IsoDepReflector.class, realIsoDep).transceive(data);
  }

  @Implementation
  protected void setTimeout(int timeout) {
    reflector(IsoDepReflector.class, realIsoDep).setTimeout(timeout);
  }

  @Implementation
  protected int getTimeout() {
    return reflector(IsoDepReflector.class, realIsoDep).getTimeout();
  }

  @Implementation
  protected int getMaxTransceiveLength() {
    return reflector(IsoDepReflector.class, realIsoDep).getMaxTransceiveLength();
  }

  @Implementation
  protected boolean isExtendedLengthApduSupported() {
    return reflector(IsoDepReflector.class, realIsoDep).isExtendedLengthApduSupported();
  }

  @ForType(IsoDep.class)
  interface IsoDepReflector {
    @Direct
    void __constructor__(Tag tag);

    @Direct
    byte[] transceive(byte[] data) throws IOException;

    @Direct
    void setTimeout(int timeout);

    @Direct
    int getTimeout();

    @Direct
    int getMaxTransceiveLength();

    @Direct
    boolean isExtendedLengthApduSupported();
  }
}
