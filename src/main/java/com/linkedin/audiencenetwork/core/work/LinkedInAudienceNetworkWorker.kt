package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

import kotlin.reflect.KClass

import javax.inject.Provider

/**
 * A [CoroutineWorker] class for the LinkedIn SDK to use with [WorkManager]
 * It's purpose is to execute your [com.linkedin.audiencenetwork.core.work.CustomizedWorker] asynchronously
 */
class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) :
    CoroutineWorker(appContext, workerParams) {
    companion object {
        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        /**
         * Schedules a Work that runs as per the given [workRequest] parameters and [workPolicy]. It also tags the work under [com.linkedin.audiencenetwork.core.work.CustomizedWorker]'s 'name'.
         *
         * @param T should be of type [com.linkedin.audiencenetwork.core.work.CustomizedWorker]. The class name of instance [T] is used as the 'tag' for the work request
         * @param workPolicy what to do with any worker with same [T]'s 'name' previously scheduled
         * @param dataBuilder passes it to the worker as it's inputs at the time of execution
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager?>.scheduleWork(
            workRequest: PeriodicWorkRequest.Builder,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo?>? {
            // This fully qualified JVM name of T serves as the unique work name, the tag and the
            // ARGUMENT_CLASS_NAME value. Renaming or moving T changes it, so work enqueued under
            // the old name is neither replaced nor cancelled by later calls.
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug("LinkedIn...Worker", {
                "schedulePeriodicWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy"
            })

            val workManager = this.get()
            // With no WorkManager, nothing is scheduled and null is returned; this is only logged,
            // not reported.
            if (workManager == null) {
                logger.warn("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
                return null
            }

            val request = workRequest.setInputData(
                getInputDataFor(uniqueWorkName, dataBuilder)
            ).addTag(uniqueWorkName).build()

            // Only this worker class reads ARGUMENT_CLASS_NAME and hands off to the factory. A
            // request built for any other worker class would never run T, so it is rejected before
            // anything is enqueued.
            if (LinkedInAudienceNetworkWorker::
                class.java.name != request.workSpec.workerClassName
            ) {
                exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > '$workRequest' " +
                        "must be of type '${LinkedInAudienceNetworkWorker::class.qualifiedName}'"
                })
                return null
            }

            logger.debug("LinkedIn...Worker", {
                "schedulePeriodicWork($uniqueWorkName) > enqueued the work request..."
            })
            workManager.enqueueUniquePeriodicWork(uniqueWorkName, workPolicy, request)
            // The flow tracks this request's id. If the policy keeps earlier work under the same
            // name, this id may never be enqueued and the flow can emit null.
            return workManager.getWorkInfoByIdFlow(request.id)
        }

        /**
         * Schedules a Work that runs once using [WorkManager] APIs.
         *
         * @param workRequest the [OneTimeWorkRequest.Builder] instance to use as a template for scheduling work
         * @param workPolicy what to do with any worker with same [T]'s 'name' previously scheduled
         * @param logger for logging
         * @param exceptionHandler for exception handling
         * @param dataBuilder input data to pass it to the worker as it's inputs at the time of execution
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager?>.scheduleWork(
            workRequest: OneTimeWorkRequest.Builder,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo?>? {
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug("LinkedIn...Worker", {
                "scheduleOneTimeWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy"
            })

            // With no WorkManager, nothing is scheduled and null is returned; this is only logged,
            // not reported.
            val workManager = this.get()
            if (workManager == null) {
                logger.warn("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
                return null
            }

            val request = workRequest.setInputData(
                getInputDataFor(uniqueWorkName, dataBuilder)
            ).addTag(uniqueWorkName).build()

            if (LinkedInAudienceNetworkWorker::
                class.java.name != request.workSpec.workerClassName
            ) {
                exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > '$workRequest' " +
                        "must be of type '${LinkedInAudienceNetworkWorker::class.qualifiedName}'"
                })
                return null
            }

            logger.debug("LinkedIn...Worker", {
                "scheduleOneTimeWork($uniqueWorkName) > enqueued the work request..."
            })
            workManager.enqueueUniqueWork(uniqueWorkName, workPolicy, request)
            // The flow tracks this request's id. If the policy keeps earlier work under the same
            // name, this id may never be enqueued and the flow can emit null.
            return workManager.getWorkInfoByIdFlow(request.id)
        }

        /**
         * Cancels the scheduled/running work with the same [T] 'name'
         */
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager?>.cancelWork(logger: Logger) {
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug("LinkedIn...Worker", {
                "cancelWork($uniqueWorkName) called"
            })

            val workManager = this.get()
            if (workManager != null) {
                try {
                    // Exceptions from cancelling are logged and swallowed, so callers never see
                    // them.
                    workManager.cancelUniqueWork(uniqueWorkName)
                } catch (exception: Exception) {
                    logger.error("LinkedIn...Worker", throwable = exception)
                }
            } else {
                logger.warn("LinkedIn...Worker", {
                    "Cannot cancel work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
            }
        }

        @VisibleForTesting
        fun getInputDataFor(uniqueWorkerName: String, dataBuilder: Data.Builder?): Data {
            // A caller-supplied builder is mutated here, not copied. The class name is written
            // last, so it overwrites any caller value stored under ARGUMENT_CLASS_NAME.
            val modifiedInputData = dataBuilder ?: Data.Builder()
            modifiedInputData.putString(
                ARGUMENT_CLASS_NAME,
                uniqueWorkerName
            )
            return modifiedInputData.build()
        }

        /**
         * For [worker]=MyTestWorker::class; the name is 'com.linkedin.audiencenetwork.feature.work.MyTestWorker'
         */
        @VisibleForTesting
        fun getUniqueWorkName(worker: KClass<*>) = worker.java.name
    }

    /**
     * If the input data lacks ARGUMENT_CLASS_NAME, an empty string is passed to the factory
     * instead of null.
     */
    private val workerClassName = workerParams.inputData.getString(ARGUMENT_CLASS_NAME) ?: ""

    override suspend fun doWork() = withContext(Dispatchers.Default) {
        val worker = LiWorkerFactory.createWorker(
            appContext,
            workerClassName,
            workerParams
        )
        // A null worker from the factory yields failure rather than retry, so WorkManager does not
        // run this request again.
        worker?.doWork() ?: Result.failure()
    }
}
