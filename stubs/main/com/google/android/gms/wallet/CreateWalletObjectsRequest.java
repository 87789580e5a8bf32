/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet;

public final class CreateWalletObjectsRequest {
  public LoyaltyWalletObject loyaltyWalletObject;

  private CreateWalletObjectsRequest() {
  }

  public static Builder newBuilder() {
    return new CreateWalletObjectsRequest().new Builder();
  }

  public final class Builder {
    private Builder() {
    }

    public Builder setLoyaltyWalletObject(LoyaltyWalletObject object) {
      loyaltyWalletObject = object;
      return this;
    }

    public CreateWalletObjectsRequest build() {
      return CreateWalletObjectsRequest.this;
    }
  }
}
