// Stand-in for the kit module's service registry: no kit service ships here.
package com.taptap.sdk.kit.internal.service

import android.content.Context

interface TapTapService {
    fun execute(context: Context, method: String, params: Map<String, Any>): Any?
}

object TapTapServices {
    fun find(name: String): TapTapService? = null
}
