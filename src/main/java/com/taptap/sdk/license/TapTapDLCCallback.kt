/*
 * Reports DLC ownership query results and purchase outcomes, with purchase status taken from the
 * constants below.
 */
package com.taptap.sdk.license

interface TapTapDLCCallback {
    fun onQueryResult(code: Int, purchased: Map<String, Boolean>)

    fun onPurchaseResult(skuId: String, status: Int)

    companion object {
        const val STATUS_BOUGHT = 0
        const val STATUS_CANCELLED = 1
        const val STATUS_FAILED = 2
    }
}
