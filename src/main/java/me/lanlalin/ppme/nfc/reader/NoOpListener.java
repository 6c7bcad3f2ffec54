/*
 * Listener that ignores every event; it backs CardReader.noOpListener.
 */
package me.lanlalin.ppme.nfc.reader;

import me.lanlalin.ppme.nfc.bean.CardEnums.ReadStatus;

final class NoOpListener implements CardEventListener
{
  @Override
  public void onEvent(final ReadStatus status)
  {
  }
}
