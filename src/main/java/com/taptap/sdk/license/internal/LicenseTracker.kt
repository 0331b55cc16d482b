/*
 * Records the license module's business events. Each track function puts a function name, session
 * id and extra string params into one map, encodes that map as JSON and reports it as the "args"
 * field under a fixed action: init, start, cancel, success or fail. Reports go through
 * reportBizLog, which always writes a local log line and then forwards the event to an openlog
 * reporter. That reporter is looked up once, lazily, from the kit's service registry. If it can't
 * be found, events are only logged locally.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object LicenseTracker {

    // kit 服务
    private val loggerHelper by lazy {
        // The lookup runs only on the first report. If the service is missing, or its result is
        // not an ITapOpenlog, lazy caches null and every later report is skipped.
        TapTapServices.find("TapTapOpenlog")?.execute(
            TapTapKit.getContext(),
            "obtainOpenlog",
            mapOf("project" to "TapLicense", "projectVersion" to "4.3.10")
        ) as? ITapOpenlog
    }

    internal fun trackInit() {
        reportBizLog("init")
    }

    internal fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = mapOf()) {
        val paramMap = mutableMapOf<String, String>("func_name" to funcName, "session_id" to sessionId)
        // This runs after the two fixed keys are set, so a params entry named func_name or
        // session_id replaces them.
        paramMap.putAll(params)
        val args = try {
            val json = TapJson.json
            // If encoding throws, the error is logged and the literal "json convert error" is sent
            // as args, so the event is still reported.
            json.encodeToString(json.serializersModule.serializer(typeOf<Map<String, String>>()), paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog("start", mapOf("args" to args))
    }

    internal fun trackCancel(funcName: String, sessionId: String, params: Map<String, String> = mapOf()) {
        val paramMap = mutableMapOf<String, String>("func_name" to funcName, "session_id" to sessionId)
        paramMap.putAll(params)
        val args = try {
            val json = TapJson.json
            json.encodeToString(json.serializersModule.serializer(typeOf<Map<String, String>>()), paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog("cancel", mapOf("args" to args))
    }

    internal fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = mapOf()) {
        val paramMap = mutableMapOf<String, String>("func_name" to funcName, "session_id" to sessionId)
        paramMap.putAll(params)
        val args = try {
            val json = TapJson.json
            json.encodeToString(json.serializersModule.serializer(typeOf<Map<String, String>>()), paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog("success", mapOf("args" to args))
    }

    internal fun trackFail(
        funcName: String, sessionId: String, params: Map<String, String> = mapOf(),
        errorCode: Int? = null, errorMessage: String? = null
    ) {
        val paramMap = mutableMapOf<String, String>("func_name" to funcName, "session_id" to sessionId)
        paramMap.putAll(params)
        // The error fields are added after params, so they override any keys with the same names.
        // A null code or message leaves its key out, and a code of 404 is stored as the string
        // "404".
        errorCode?.let {
            paramMap["error_code"] = errorCode.toString()
        }
        errorMessage?.let {
            paramMap["error_msg"] = errorMessage
        }
        val args = try {
            val json = TapJson.json
            json.encodeToString(json.serializersModule.serializer(typeOf<Map<String, String>>()), paramMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog("fail", mapOf("args" to args))
    }

    /**
     * 业务埋点
     */
    private fun reportBizLog(action: String, paramMap: Map<String, String> = mapOf()) {
        TapLogger.logi("TapLicense", "reportBizLog: action=$action, params=$paramMap")
        loggerHelper?.reportBusinessLog(action, paramMap)
    }
}
