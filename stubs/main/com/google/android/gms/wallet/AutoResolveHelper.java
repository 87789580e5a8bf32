/*
 * Stand-in for Google Pay / Wallet (com.google.android.gms:play-services-wallet), which no package
 * registry here serves. It has only the members TabActivity calls and answers as a device without
 * Google Pay does: saving a pass fails with API_NOT_CONNECTED, reported back as RESULT_ERROR.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
  public static final int RESULT_ERROR = 1;
  private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

  private AutoResolveHelper() {
  }

  /**
   * Delivers the task's outcome to the activity's onActivityResult under requestCode: RESULT_OK
   * on success, else RESULT_ERROR with the failure's Status in the data Intent.
   */
  public static void resolveTask(Task<?> task, Activity activity, int requestCode) {
    task.addOnCompleteListener(activity, done -> {
      Intent data = new Intent();
      int resultCode = Activity.RESULT_OK;
      if (!done.isSuccessful()) {
        Exception e = done.getException();
        Status status = e instanceof ApiException
            ? new Status(((ApiException) e).getStatusCode(), ((ApiException) e).getStatusMessage())
            : new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e));
        data.putExtra(EXTRA_STATUS, status);
        resultCode = RESULT_ERROR;
      }
      deliver(activity, requestCode, resultCode, data);
    });
  }

  private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
    PendingIntent result = activity.createPendingResult(requestCode, data,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    try {
      if (result != null) {
        result.send(resultCode);
      } else {
        // A host without an activity manager (a JVM test host) hands out no pending results:
        // deliver the result the way one would, through the activity's onActivityResult.
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(activity, requestCode, resultCode, data);
      }
    } catch (PendingIntent.CanceledException | ReflectiveOperationException ignored) {
      // the activity is gone: nobody to tell
    }
  }

  public static Status getStatusFromIntent(Intent data) {
    return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
  }
}
