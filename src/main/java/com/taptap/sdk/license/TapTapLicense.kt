/*
 * Public entry point for license checks, DLC queries and purchases, and the test-environment
 * switch. Each method passes its arguments unchanged to TapLicenseInternal and returns nothing, so
 * no outcome is returned directly. The register methods hand callbacks to that same internal
 * object. @JvmStatic lets Java call every method as a static method.
 */
package com.taptap.sdk.license

import android.app.Activity
import com.taptap.sdk.license.internal.TapLicenseInternal

/**
 * TapLicense Kotlin使用该类
 */
object TapTapLicense {
    /**
     * 注册许可验证回调
     * @param callback 许可验证回调实例
     */
    @JvmStatic
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        TapLicenseInternal.registerLicenseCallback(callback)
    }

    /**
     * 发起许可验证
     * @param forceCheck 是否强制验证
     */
    @JvmStatic
    @JvmOverloads
    fun checkLicense(activity: Activity, forceCheck: Boolean = false) {
        // @JvmOverloads also gives Java callers a checkLicense(activity) overload that passes
        // forceCheck = false.
        TapLicenseInternal.checkLicense(activity, forceCheck)
    }

    /**
     * 注册DLC查询和购买回调
     * @param callback DLC回调实例
     */
    @JvmStatic
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        TapLicenseInternal.registerDLCCallback(callback)
    }

    /**
     * 发起DLC查询
     * @param skuList 要查询的skuId列表
     */
    @JvmStatic
    fun queryDLC(activity: Activity, skuList: List<String>) {
        TapLicenseInternal.queryDLC(activity, skuList)
    }

    /**
     * 拉起应用内支付
     * @param skuId 商品id
     */
    @JvmStatic
    fun purchaseDLC(activity: Activity, skuId: String) {
        TapLicenseInternal.purchaseDLC(activity, skuId)
    }

    /**
     * 设置是否是测试环境
     * @param isTestEnv 是否是测试环境
     */
    @JvmStatic
    fun setTestEnvironment(activity: Activity, isTestEnv: Boolean) {
        TapLicenseInternal.setTestEnvironment(activity, isTestEnv)
    }

}
