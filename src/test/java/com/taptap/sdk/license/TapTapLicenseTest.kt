/*
 * Drives the public license calls under Robolectric with no store, with the stub provider and with
 * the stub pay activity, and collects every callback into one list in arrival order. Each test
 * then compares that ordered list with the expected results.
 */
package com.taptap.sdk.license

import android.app.Activity
import com.taptap.sdk.license.internal.TapLicenseInternal
import com.taptap.vending.PayActivity
import com.taptap.vending.StoreProvider
import com.taptap.vending.paid
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class TapTapLicenseTest : TapTapLicenseCallback, TapTapDLCCallback {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<Any>()

    // JUnit builds a new instance for each test, so registering here points the shared callbacks
    // at this instance's own results list.
    init {
        TapTapLicense.registerLicenseCallback(this)
        TapTapLicense.registerDLCCallback(this)
    }

    override fun onLicenseSuccess() { results += "success" }
    override fun onLicenseFailed() { results += "failed" }
    override fun onQueryResult(code: Int, purchased: Map<String, Boolean>) { results += code to purchased }
    override fun onPurchaseResult(skuId: String, status: Int) { results += skuId to status }

    // This always runs all 500 rounds, idling the main looper each time so that posted answers and
    // broadcasts are delivered. It sleeps 10 ms per round only while results are short, for at
    // most about 5 s.
    private fun awaitResults(count: Int) = repeat(500) {
        ShadowLooper.idleMainLooper()
        if (results.size < count) Thread.sleep(10)
    }

    private fun installStore() = Robolectric.setupContentProvider(StoreProvider::class.java, TapLicenseInternal.AUTHORITY)

    @Test
    fun checkLicense() {
        TapTapLicense.checkLicense(activity)
        awaitResults(1)
        // With no provider the answer is null, so code 2 is logged. After the store is installed,
        // the forced check gets the stub's licensed false, code 1, so both checks report failed.
        assertTrue(ShadowLog.getLogsForTag("TapLicense").last().msg.contains("\"error_code\":\"2\""))
        installStore()
        TapTapLicense.checkLicense(activity, true)
        awaitResults(2)
        assertEquals(listOf("failed", "failed"), results)
    }

    @Test
    fun queryDLC() {
        TapTapLicense.queryDLC(activity, listOf("a", "b"))
        awaitResults(1)
        installStore()
        paid += "b"
        TapTapLicense.queryDLC(activity, listOf("a", "b"))
        awaitResults(2)
        assertEquals(listOf(2 to mapOf(), 0 to mapOf("a" to false, "b" to true)), results)
    }

    @Test
    fun purchaseDLC() {
        TapTapLicense.setTestEnvironment(activity, true)
        paid += "b"
        for (skuId in listOf("a", "b")) {
            TapTapLicense.purchaseDLC(activity, skuId)
            // Robolectric records the started intent instead of launching it, and building
            // PayActivity from that intent makes the stub broadcast that sku's status.
            val intent = shadowOf(activity).nextStartedActivity
            assertTrue(intent.getBooleanExtra(TapLicenseInternal.KEY_TEST_ENV, false))
            Robolectric.buildActivity(PayActivity::class.java, intent).setup()
        }
        // Both receivers may still be registered when the broadcasts arrive, but each ignores the
        // other's skuId, so a is reported cancelled and b bought.
        awaitResults(2)
        assertEquals(listOf("a" to TapTapDLCCallback.STATUS_CANCELLED, "b" to TapTapDLCCallback.STATUS_BOUGHT), results)
    }
}
