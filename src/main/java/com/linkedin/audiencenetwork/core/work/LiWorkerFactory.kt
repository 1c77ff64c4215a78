/*
 * Creates a worker from a class name by reflection.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.WorkerParameters

object LiWorkerFactory {
    /** Builds the named CustomizedWorker; null when the class is missing or is no CustomizedWorker. */
    fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): CustomizedWorker<*>? = try {
        Class.forName(workerClassName)
            .asSubclass(CustomizedWorker::class.java)
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(appContext, workerParameters)
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: ClassCastException) {
        null
    }
}
