/*
 * Talks to the store app in two ways: a provider call answers license and DLC ownership queries,
 * and a purchase opens a store activity and then waits for a broadcast. Each request opens a
 * Session that logs its start and outcome under one random id, and the result then goes to the
 * last registered callback, if there is one. A successful license check is cached in memory.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Bundle
import com.taptap.sdk.license.*
import com.taptap.sdk.license.extensions.*
import kotlinx.coroutines.*
import java.util.UUID

internal val licenseScope = CoroutineScope(SupervisorJob())

internal object TapLicenseInternal {
    const val STORE_PACKAGE = "com.taptap.vending"
    const val AUTHORITY = "$STORE_PACKAGE.provider"
    const val KEY_LICENSED = "licensed"
    const val KEY_SKU_LIST = "skuList"
    const val KEY_SKU_ID = "skuId"
    const val KEY_STATUS = "status"
    const val KEY_TEST_ENV = "testEnv"
    // These codes go to callbacks and the tracker: 0 is success, 1 means the store answered
    // without licensing, and 2 means there was no answer at all.
    const val ERROR_REFUSED = 1
    const val ERROR_STORE_MISSING = 2

    private var licenseCallback: TapTapLicenseCallback? = null
    private var dlcCallback: TapTapDLCCallback? = null
    // This only ever turns true, so a failed forced check never clears an earlier success.
    private var licensed = false
    private var testEnv = false

    init {
        LicenseTracker.trackInit()
    }

    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        licenseCallback = callback
    }

    fun checkLicense(activity: Activity, forceCheck: Boolean) {
        val session = Session("checkLicense", mapOf())
        // The cached path answers at once on the caller's thread but still logs a full session.
        if (licensed && !forceCheck) return licenseResult(session, 0)
        // A null answer maps to 2, and a missing or false licensed value maps to 1 because
        // getBoolean defaults to false; only true maps to 0.
        askStore(activity, session.funcName, Bundle()) { answer ->
            val code = if (answer == null) ERROR_STORE_MISSING else if (answer.getBoolean(KEY_LICENSED)) 0 else ERROR_REFUSED
            // For example, if the app was licensed earlier and a forced check is then refused,
            // licensed stays true but the callback still gets onLicenseFailed.
            licensed = licensed || code == 0
            licenseResult(session, code)
        }
    }

    private fun licenseResult(session: Session, code: Int) {
        if (code == 0) session.success() else session.fail(code, if (code == ERROR_REFUSED) "not licensed" else "store missing")
        if (code == 0) licenseCallback?.onLicenseSuccess() else licenseCallback?.onLicenseFailed()
    }

    fun registerDLCCallback(callback: TapTapDLCCallback) {
        dlcCallback = callback
    }

    fun queryDLC(activity: Activity, skuList: List<String>) {
        val session = Session("queryDLC", mapOf("skus" to skuList.joinToString(",")))
        askStore(activity, session.funcName, Bundle().apply { putStringArrayList(KEY_SKU_LIST, ArrayList(skuList)) }) { answer ->
            if (answer == null) session.fail(ERROR_STORE_MISSING, "store missing") else session.success()
            // Skus missing from the answer read as false, and duplicate skus collapse to one key.
            // For example, a and b with only b true gives {a=false, b=true}, while no store gives
            // code 2 and an empty map.
            dlcCallback?.onQueryResult(if (answer == null) ERROR_STORE_MISSING else 0, answer?.let { skuList.associateWith(it::getBoolean) } ?: mapOf())
        }
    }

    fun purchaseDLC(activity: Activity, skuId: String) {
        val session = Session("purchaseDLC", mapOf(KEY_SKU_ID to skuId))
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // All purchases share one broadcast action, so each receiver acts only on its own
                // skuId and unregisters on its first match, which makes it report once.
                if (intent.getStringExtra(KEY_SKU_ID) != skuId) return
                context.unregisterReceiver(this)
                // A missing status extra reads as STATUS_FAILED, and any status other than bought
                // or cancelled is logged as a failure with that number.
                val status = intent.getIntExtra(KEY_STATUS, TapTapDLCCallback.STATUS_FAILED)
                when (status) {
                    TapTapDLCCallback.STATUS_BOUGHT -> session.success()
                    TapTapDLCCallback.STATUS_CANCELLED -> session.cancel()
                    else -> session.fail(status)
                }
                dlcCallback?.onPurchaseResult(skuId, status)
            }
        }
        val context = activity.applicationContext
        // The receiver is registered before the store activity starts, so an immediate result is
        // not missed; the exported flag admits broadcasts sent from the store's separate app.
        context.registerReceiver(receiver, IntentFilter(ACTION_PAY_CHANGED), Context.RECEIVER_EXPORTED)
        try {
            val intent = Intent("$STORE_PACKAGE.billing.PURCHASE").setPackage(STORE_PACKAGE)
            activity.startActivity(intent.putExtra(KEY_SKU_ID, skuId).putExtra(KEY_TEST_ENV, testEnv))
        } catch (e: ActivityNotFoundException) {
            // With no store activity, an intent that carries only the skuId makes the receiver
            // unregister and report STATUS_FAILED at once.
            receiver.onReceive(context, Intent().putExtra(KEY_SKU_ID, skuId))
        }
    }

    fun setTestEnvironment(activity: Activity, isTestEnv: Boolean) {
        testEnv = isTestEnv
    }

    /** onAnswer runs on main; a null answer: no store. */
    private fun askStore(activity: Activity, method: String, extras: Bundle, onAnswer: (Bundle?) -> Unit) = runAsync {
        extras.putBoolean(KEY_TEST_ENV, testEnv)
        // Any throw, such as no provider holding the authority, becomes a null answer, exactly
        // like a provider that returns null.
        val answer = runCatching {
            activity.contentResolver.call(Uri.parse("content://$AUTHORITY"), method, activity.packageName, extras)
        }.getOrNull()
        dispatchMain { onAnswer(answer) }
    }

    private class Session(val funcName: String, val params: Map<String, String>) {
        /**
         * Building a Session logs its start right away, and each outcome path above then ends it
         * with one of success, cancel or fail under the same id.
         */
        val id = UUID.randomUUID().toString().also { LicenseTracker.trackStart(funcName, it, params) }

        fun success() = LicenseTracker.trackSuccess(funcName, id, params)

        fun cancel() = LicenseTracker.trackCancel(funcName, id, params)

        fun fail(code: Int, message: String? = null) = LicenseTracker.trackFail(funcName, id, params, code, message)
    }
}
