// Stand-in for the kit module.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {
    lateinit var applicationContext: Context

    fun getContext() = applicationContext
}
