/*
 * WorkManager worker whose doWork reports success at once, so WorkManager counts each run as
 * completed.
 */
package com.selnonex.piada.helpers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationsWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

        override fun doWork(): Result {
            return Result.success()
        }
}
