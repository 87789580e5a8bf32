/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet.wobs;

public final class LoyaltyPoints {
  public String label, type;
  public LoyaltyPointsBalance balance;

  private LoyaltyPoints() {
  }

  public static Builder newBuilder() {
    return new LoyaltyPoints().new Builder();
  }

  public final class Builder {
    private Builder() {
    }

    public Builder setLabel(String value) { label = value; return this; }
    public Builder setType(String value) { type = value; return this; }
    public Builder setBalance(LoyaltyPointsBalance value) { balance = value; return this; }

    public LoyaltyPoints build() {
      return LoyaltyPoints.this;
    }
  }
}
