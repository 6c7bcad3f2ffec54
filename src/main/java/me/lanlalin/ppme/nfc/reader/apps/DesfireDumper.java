/*
 * Builds a CardData log of a DESFire card. Once the master file is selected, it collects
 * application IDs, then selects each application, fetches a challenge, selects files and tries to
 * read each file. The ApduChannel writes its exchanges into the tree, whose groups are pushed and
 * popped in pairs. The tree is stored on the card and returned; null means the master file select
 * failed and nothing was stored.
 */
package me.lanlalin.ppme.nfc.reader.apps;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.lanlalin.ppme.util.BytesUtils;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.felica.desfire.ApduChannel;
import me.lanlalin.ppme.nfc.felica.desfire.ApduResponse;
import me.lanlalin.ppme.nfc.felica.desfire.ChallengeResponse;

public final class DesfireDumper
{
  static List<byte[]> extraAppIds = Arrays.asList(new byte[][]{});

  public static CardData dumpDesfire(final IsoDep isoDep, final Card card) throws IOException
  {
    final ArrayList<byte[]> appList = new ArrayList<>();
    final CardData nodeDesfire = new CardData();

    nodeDesfire.addGroup("Desfire Root");
    final ApduChannel ch = new ApduChannel(isoDep);

    ch.attachLog(nodeDesfire);
    final ApduResponse selectMasterFileResp = ch.selectMasterFile();
    if (!selectMasterFileResp.isOk()) {
      return null;
    }

    ch.selectFile(0x000);
    nodeDesfire.addChildGroup("getApplicationIDs");
    final ApduResponse applicationIdsResp = ch.getApplicationIds();
    if (applicationIdsResp.isOk()) {
      final byte[] appIds = applicationIdsResp.getData();
      // IDs are three bytes each. If the length is not a multiple of three, copyOfRange zero-pads
      // the last ID, so 7 bytes give a third ID made of one real byte and two zeros.
      for (int i = 0; i < appIds.length; i += 3) {
        final byte[] newApp = Arrays.copyOfRange(appIds, i, i + 3);
        BytesUtils.addIfAbsent(appList, newApp);
      }
    }

    // With no IDs, four empty IDs are added through add, not addIfAbsent, so each one is selected
    // separately.
    if (appList.size() == 0) {
      for (int i = 1; i < 0x05; i++) {
        // add fake app ids
        appList.add(new byte[]{});
      }
    }
    for (final byte[] newApp : extraAppIds) {
      BytesUtils.addIfAbsent(appList, newApp);
    }
    nodeDesfire.popGroup();

    for (final byte[] app : appList) {

      nodeDesfire.addChildGroup("Application: " + BytesUtils.bytesToHex(app));

      final ApduResponse selectAppResp = ch.select(app);
      if (!selectAppResp.isOk()) {
        nodeDesfire.popGroup();
        continue;
      }

      // Get challenge
      final ByteBuffer sendBuffer = ByteBuffer.allocate(16);
      final ChallengeResponse challenge = ch.getChallenge();
      if (challenge.isOk()) {
        sendBuffer.put(challenge.getData());
      } else {
        // Add fake byte
        for (int i = 0; i < 16; i++) {
          sendBuffer.put((byte) (i & 0xFF));
        }
      }

      ch.resetSession();

      // Select files
      for (int i = 0; i < 0x0E; i++) {
        ch.selectFile(i);
      }

      // Read other records
      for (final byte b : sendBuffer.array()) {
        final ApduResponse fileResponse = ch.readFile(b);
        if (fileResponse.isOk()) {
          final byte[] info = fileResponse.getData();
          // read the file according to its type byte
          switch (info[0]) {
            case 0:
            case 1:
              ch.readRecord(b, 0, 0);
              break;
            case 2:
              ch.dumpRecord(b);
              break;
            case 3:
            case 4:
              ch.readValue(b, 0, 0);
              break;
          }
        } else {
          // Without file info, each read is tried in turn until one succeeds.
          if (!ch.readRecord(b, 0, 0).isOk()) {
            if (!ch.dumpRecord(b).isOk()) {
              ch.readValue(b, 0, 0);
            }
          }
        }
      }
      nodeDesfire.popGroup();
    }

    card.put(CardProperty.RAWDATA_ISODEP, nodeDesfire);
    return nodeDesfire;
  }
}
