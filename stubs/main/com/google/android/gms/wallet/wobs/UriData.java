/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet.wobs;

public final class UriData {
  public final String uri, description;

  public UriData(String uri, String description) {
    this.uri = uri;
    this.description = description;
  }
}
