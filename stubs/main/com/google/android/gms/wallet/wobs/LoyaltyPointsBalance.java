/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet.wobs;

public final class LoyaltyPointsBalance {
  public String string;

  private LoyaltyPointsBalance() {
  }

  public static Builder newBuilder() {
    return new LoyaltyPointsBalance().new Builder();
  }

  public final class Builder {
    private Builder() {
    }

    public Builder setString(String value) { string = value; return this; }

    public LoyaltyPointsBalance build() {
      return LoyaltyPointsBalance.this;
    }
  }
}
