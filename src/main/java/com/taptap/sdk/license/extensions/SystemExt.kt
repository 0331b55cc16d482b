/*
 * Coroutine helpers on the shared licenseScope: runAsync and runOnMain start the block on the IO
 * or main dispatcher without waiting, and return its Job for cancellation.
 */
package com.taptap.sdk.license.extensions

import com.taptap.sdk.license.internal.licenseScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val ACTION_PAY_CHANGED = "com.taptap.vending.billing.PURCHASES_UPDATED"

internal fun runAsync(block: suspend () -> Unit): Job {
    return licenseScope.launch(Dispatchers.IO) {
        block.invoke()
    }
}

internal fun runOnMain(block: suspend () -> Unit): Job {
    return licenseScope.launch(Dispatchers.Main) {
        block.invoke()
    }
}

/**
 * Unlike runOnMain, this suspends the caller until the block has finished on Main.
 */
internal suspend fun dispatchMain(block: suspend () -> Unit) {
    withContext(Dispatchers.Main) {
        block.invoke()
    }
}
