/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.wallet.wobs.TextModuleData;
import com.google.android.gms.wallet.wobs.UriData;

import java.util.ArrayList;
import java.util.Collection;

public final class LoyaltyWalletObject {
  /**
   * Each value is kept in a public field in this stub, unlike the Google Pay class, which keeps
   * its values private and exposes them through getters such as getId and getAccountName.
   */
  public String id, classId, accountId, accountName, issuerName, programName;
  public String barcodeType, barcodeValue, barcodeAlternateText;
  public int state;
  public final ArrayList<TextModuleData> textModulesData = new ArrayList<>();
  public final ArrayList<UriData> linksModuleDataUris = new ArrayList<>();
  public final ArrayList<UriData> imageModuleDataMainImageUris = new ArrayList<>();

  private LoyaltyWalletObject() {
  }

  public static Builder newBuilder() {
    return new LoyaltyWalletObject().new Builder();
  }

  public final class Builder {
    private Builder() {
    }

    public Builder setId(String value) { id = value; return this; }
    public Builder setClassId(String value) { classId = value; return this; }
    public Builder setState(int value) { state = value; return this; }
    public Builder setAccountId(String value) { accountId = value; return this; }
    public Builder setAccountName(String value) { accountName = value; return this; }
    public Builder setIssuerName(String value) { issuerName = value; return this; }
    public Builder setProgramName(String value) { programName = value; return this; }
    public Builder setBarcodeType(String value) { barcodeType = value; return this; }
    public Builder setBarcodeValue(String value) { barcodeValue = value; return this; }
    public Builder setBarcodeAlternateText(String value) { barcodeAlternateText = value; return this; }
    public Builder addTextModulesData(Collection<TextModuleData> values) { textModulesData.addAll(values); return this; }
    public Builder addLinksModuleDataUris(Collection<UriData> values) { linksModuleDataUris.addAll(values); return this; }
    public Builder addImageModuleDataMainImageUris(Collection<UriData> values) { imageModuleDataMainImageUris.addAll(values); return this; }

    public LoyaltyWalletObject build() {
      return LoyaltyWalletObject.this;
    }
  }
}
