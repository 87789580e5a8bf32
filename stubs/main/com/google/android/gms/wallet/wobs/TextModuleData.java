/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet.wobs;

public final class TextModuleData {
  public final String header, body;

  public TextModuleData(String header, String body) {
    this.header = header;
    this.body = body;
  }
}
