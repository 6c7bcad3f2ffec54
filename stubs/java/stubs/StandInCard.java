/*
 * Stand-in for an NFC card and the phone's NFC controller (a device these machines lack).
 * A small text file gives the card: its UID, its technologies and its answers. The card reaches
 * the app as a real android.nfc.Tag whose INfcTag answers each exchange from the file, so the
 * real android.nfc.tech classes (IsoDep, MifareClassic, NfcF) talk to it.
 *
 * File format, one entry a line, '#' starts a comment:
 *   uid 04A1B2C3                     the tag id
 *   tech NfcA sak=08 atqa=0400       a technology and its extras (sak is a number, others bytes)
 *   lost 5                           the card leaves the field after 5 exchanges
 *   00A4040007A0000000031010 9000    a command's leading bytes and the response ('-' is empty)
 * The longest matching prefix answers. An unknown command is refused as a card would: 6A82 on
 * ISO-DEP, a failed exchange on MIFARE Classic and FeliCa.
 */
package stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInCard {
  private static final List<String> TECHS = Arrays.asList(
      "", "NfcA", "NfcB", "IsoDep", "NfcF", "NfcV", "Ndef", "", "MifareClassic", "MifareUltralight");

  private byte[] uid = new byte[0];
  private final Map<Integer, Bundle> techs = new LinkedHashMap<>();
  private final Map<String, byte[]> answers = new LinkedHashMap<>();
  private int exchangesLeft = -1;
  private int connected;
  /** Every command the card received, in hex. */
  public final List<String> received = new ArrayList<>();

  public static StandInCard load(Path file) throws IOException {
    return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
  }

  public static StandInCard parse(String text) {
    StandInCard card = new StandInCard();
    for (String line : text.split("\n")) {
      String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
      if (words[0].isEmpty()) {
        continue;
      }
      if (words[0].equals("uid")) {
        card.uid = hex(words[1]);
      } else if (words[0].equals("lost")) {
        card.exchangesLeft = Integer.parseInt(words[1]);
      } else if (words[0].equals("tech")) {
        Bundle extras = new Bundle();
        for (int i = 2; i < words.length; i++) {
          String[] pair = words[i].split("=");
          if (pair[0].equals("sak")) {
            extras.putShort(pair[0], Short.parseShort(pair[1], 16));
          } else {
            extras.putByteArray(pair[0], hex(pair[1]));
          }
        }
        card.techs.put(TECHS.indexOf(words[1]), extras);
      } else {
        card.answers.put(words[0].toUpperCase(), words[1].equals("-") ? new byte[0] : hex(words[1]));
      }
    }
    return card;
  }

  /** The card as Android hands it to an app. */
  public Tag toTag() {
    int[] list = new int[techs.size()];
    Bundle[] extras = new Bundle[techs.size()];
    int i = 0;
    for (Map.Entry<Integer, Bundle> tech : techs.entrySet()) {
      list[i] = tech.getKey();
      extras[i++] = tech.getValue();
    }
    INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
        new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "connect":
              connected = (Integer) args[1];
              return 0;
            case "transceive":
              return transceive((byte[]) args[1]);
            case "isPresent":
              return exchangesLeft != 0;
            case "isTagUpToDate":
              return true;
            default:
              Class<?> type = method.getReturnType();
              return type == int.class ? 0 : type == boolean.class ? Boolean.FALSE : null;
          }
        });
    return new Tag(uid, list, extras, 1, 1L, service);
  }

  /** The intent that delivers the card to an activity, as the NFC service sends it. */
  public Intent toIntent() {
    return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, toTag());
  }

  private TransceiveResult transceive(byte[] command) {
    String text = hexText(command);
    received.add(text);
    if (exchangesLeft == 0) {
      return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
    }
    if (exchangesLeft > 0) {
      exchangesLeft--;
    }
    String best = null;
    for (String prefix : answers.keySet()) {
      if (text.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
        best = prefix;
      }
    }
    if (best != null) {
      return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answers.get(best));
    }
    return connected == 3
        ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[] {0x6A, (byte) 0x82})
        : new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
  }

  static byte[] hex(String text) {
    byte[] bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  static String hexText(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      text.append(String.format("%02X", b));
    }
    return text.toString();
  }
}
