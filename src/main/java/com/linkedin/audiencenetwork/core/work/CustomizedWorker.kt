/*
 * Subclasses need a public constructor taking exactly Context and WorkerParameters, because
 * LiWorkerFactory looks that constructor up by reflection.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * The work a caller brings. LinkedInAudienceNetworkWorker runs it; LiWorkerFactory builds it
 * with this constructor.
 */
abstract class CustomizedWorker<T>(appContext: Context, workerParams: WorkerParameters) {
    abstract suspend fun doWork(): ListenableWorker.Result
}
