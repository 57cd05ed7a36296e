/*
 * doWork ignores the list fetch returns and always reports success, so WorkManager never retries a
 * run or marks it failed.
 */
package com.peltarex.peltarex

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The notice poll that Notices.schedule enqueues: posts the new notices as notifications.
 */
class NoticeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Notices.fetch(applicationContext, true)
        return Result.success()
    }
}
