/*
 * Collects the package name, app version, OS release, device model and locale into a JSON text on
 * the IO context, logs it, and returns it Base64 encoded.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.linkedin.audiencenetwork.core.logging.Logger
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Builds the token that bidding gets from this device: what the app and device say, as JSON. */
internal class BidderTokenProvider(
    private val logger: Logger,
    private val appContext: Context,
    private val ioCoroutineContext: CoroutineContext
) {
    suspend fun fetchBase64EncodedBidderToken(): String = withContext(ioCoroutineContext) {
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // A null versionName makes org.json leave out appVersion; toLanguageTag gives forms such
        // as "en-US".
        val token = JSONObject()
            .put("packageName", appContext.packageName)
            .put("appVersion", packageInfo.versionName)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("deviceModel", Build.MODEL)
            .put("locale", Locale.getDefault().toLanguageTag())
            .toString()
        // The token is logged as plain text before it is encoded.
        logger.debug(TAG, { "fetchBase64EncodedBidderToken() > $token" })
        // NO_WRAP keeps the result on one line, with no line breaks every 76 characters.
        Base64.encodeToString(token.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    companion object {
        private const val TAG = "BidderTokenProvider"
    }
}
