/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class WalletObjectsClient {
  WalletObjectsClient(Activity activity, Wallet.WalletOptions options) {
  }

  /** Fails at once: there is no Google Pay on this device to save the object to. */
  public Task<Void> createWalletObjects(CreateWalletObjectsRequest request) {
    return Tasks.forException(new ApiException(
        new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available on this device")));
  }
}
