/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet {
  private Wallet() {
  }

  public static WalletObjectsClient getWalletObjectsClient(Activity activity, WalletOptions options) {
    return new WalletObjectsClient(activity, options);
  }

  public static final class WalletOptions {
    public final int environment;
    public final int theme;

    private WalletOptions(Builder builder) {
      this.environment = builder.environment;
      this.theme = builder.theme;
    }

    public static final class Builder {
      private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;
      private int theme = WalletConstants.THEME_DARK;

      public Builder setEnvironment(int environment) {
        this.environment = environment;
        return this;
      }

      public Builder setTheme(int theme) {
        this.theme = theme;
        return this;
      }

      public WalletOptions build() {
        return new WalletOptions(this);
      }
    }
  }
}
