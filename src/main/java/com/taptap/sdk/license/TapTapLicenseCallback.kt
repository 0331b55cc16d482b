/*
 * Receives the outcome of a license check, as either success or failure.
 */
package com.taptap.sdk.license

interface TapTapLicenseCallback {
    fun onLicenseSuccess()

    fun onLicenseFailed()
}
