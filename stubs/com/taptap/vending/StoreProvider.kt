// Stand-in for the store app: not licensed, and unpaid unless a test puts the skuId in paid.
package com.taptap.vending

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.sdk.license.TapTapDLCCallback

/**
 * The call method answers each skuId in the extras' skuList with whether it is in this set, and
 * PayActivity broadcasts BOUGHT or CANCELLED from this set, then finishes at once.
 */
val paid = mutableSetOf<String>()

class StoreProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        putBoolean("licensed", false)
        extras?.getStringArrayList("skuList")?.forEach { putBoolean(it, it in paid) }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class PayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val skuId = intent.getStringExtra("skuId")
        val status = if (skuId in paid) TapTapDLCCallback.STATUS_BOUGHT else TapTapDLCCallback.STATUS_CANCELLED
        sendBroadcast(Intent("com.taptap.vending.billing.PURCHASES_UPDATED").putExtra("skuId", skuId).putExtra("status", status))
        finish()
    }
}
