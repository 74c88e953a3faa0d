/*
 * Converts between the JSON strings Unity sends and the SDK's inputs, and turns SDK replies back
 * into JSON. Each parse function requires the raw string to be a JSON object and checks every
 * field's type. On bad input it throws IllegalArgumentException with a message naming the key, and
 * the bridge forwards that text as the failure reply message. In the other direction,
 * buildEnvelope and toJsonValue recursively convert a FunReply's data into org.json values, while
 * jsonObjectToMap turns an event object into nested maps and lists. The object holds no state.
 */
package com.obterex.bridge

import com.`milavia`.sdk.base.data.FunReply
import com.`milavia`.sdk.base.utils.ExtUtils
import com.obterex.sdk.google.pgs.data.Achievement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Unity JSON 与 SDK 模型互转。
 */
object FPGooglePgsBridgeCodec {

    /**
     * Result of parseQuery; achievementIds is empty when the key is missing or null.
     */
    data class QueryParams(
        val achievementIds: List<String>,
        val forceReload: Boolean,
    )

    fun normalizeInitParams(raw: String?): JSONObject {
        val trimmed = raw?.trim()
        /**
         * Empty input, blank input or the text "null" in any case becomes an empty object; the
         * other parsers reject empty input instead.
         */
        return if (trimmed.isNullOrEmpty() || trimmed.equals("null", ignoreCase = true)) {
            JSONObject()
        } else {
            parseObject(trimmed, "init params")
        }
    }

    fun parseAchievement(raw: String?): Achievement {
        val json = parseObject(raw, "achievement")
        // id must be present as a string but may be blank, name may be absent, steps defaults to
        // 0, and type is required.
        return Achievement(
            id = requireString(json, "id", allowBlank = true),
            name = optionalString(json, "name"),
            steps = optionalInt(json, "steps", default = 0),
            type = requireInt(json, "type"),
        )
    }

    fun parseQuery(raw: String?): QueryParams {
        val json = parseObject(raw, "query")
        val achievementIds = mutableListOf<String>()
        // A missing key and an explicit JSON null are both treated as no ids; any other non-array
        // value throws.
        if (json.has("achievementIds") && json.opt("achievementIds") != JSONObject.NULL) {
            val array = json.opt("achievementIds") as? JSONArray
                ?: throw IllegalArgumentException("achievementIds must be an array")
            for (index in 0 until array.length()) {
                // Each element must be a string; for example, ["a", 5] fails with the message
                // achievementIds[1] must be a string.
                val item = array.opt(index) as? String
                    ?: throw IllegalArgumentException("achievementIds[$index] must be a string")
                achievementIds.add(item)
            }
        }
        val forceReloadValue = json.opt("forceReload")
        // opt returns null for a missing key, so a missing key and a JSON null both mean false; a
        // string such as "true" is rejected.
        val forceReload = when (forceReloadValue) {
            null, JSONObject.NULL -> false
            is Boolean -> forceReloadValue
            else -> throw IllegalArgumentException("forceReload must be a boolean")
        }
        return QueryParams(achievementIds, forceReload)
    }

    fun parseGameEvent(raw: String?): Map<String, Any?> {
        val json = parseObject(raw, "game event")
        // Only validates the input; the returned map holds every top-level key, including
        // event_name itself.
        requireString(json, "event_name", allowBlank = false)
        if (json.has("event_params") && json.opt("event_params") != JSONObject.NULL &&
            json.opt("event_params") !is JSONObject
        ) {
            throw IllegalArgumentException("event_params must be an object")
        }
        return jsonObjectToMap(json)
    }

    fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // jsonToNativeValue recursively turns nested objects into maps, arrays into lists and
            // JSON null into Kotlin null; the linked map keeps keys in the order the iterator
            // yields them.
            map[key] = jsonToNativeValue(json.opt(key))
        }
        return map
    }

    @Throws(JSONException::class)
    fun buildEnvelope(func: String, reply: FunReply<*>): JSONObject {
        return JSONObject().apply {
            put("func", func)
            put("success", reply.success)
            put("code", reply.code)
            // A null msg is written as JSONObject.NULL so the key stays present, because
            // org.json's put with a null value removes the key.
            put("msg", reply.msg ?: JSONObject.NULL)
            put("data", toJsonValue(reply.data))
        }
    }

    @Throws(JSONException::class)
    fun toJsonValue(value: Any?): Any {
        return when (value) {
            // Kotlin null and JSON null both become JSONObject.NULL, so the "data" key always
            // exists in the envelope.
            null, JSONObject.NULL -> JSONObject.NULL
            is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
            is Achievement -> value.toJson()
            is Map<*, *> -> JSONObject().apply {
                value.forEach { (key, mapValue) ->
                    if (key != null) {
                        put(key.toString(), toJsonValue(mapValue))
                    }
                }
            }
            is Iterable<*> -> JSONArray().apply {
                value.forEach { put(toJsonValue(it)) }
            }
            is Array<*> -> JSONArray().apply {
                value.forEach { put(toJsonValue(it)) }
            }
            else -> {
                // Unknown types fall back to their toString text, with a warning logged.
                ExtUtils.logW("FPGooglePgsBridgeCodec >> toJsonValue > unknown data type: ${value.javaClass.name}")
                value.toString()
            }
        }
    }

    private fun parseObject(raw: String?, label: String): JSONObject {
        val trimmed = raw?.trim()
        if (trimmed.isNullOrEmpty()) {
            throw IllegalArgumentException("$label must be a JSON object")
        }
        // org.json errors are rewrapped with the label, so the bridge's message names which input
        // was bad, for example "achievement must be a JSON object".
        return runCatching { JSONObject(trimmed) }
            .getOrElse { error -> throw IllegalArgumentException("$label must be a JSON object", error) }
    }

    private fun requireString(json: JSONObject, key: String, allowBlank: Boolean): String {
        if (!json.has(key) || json.opt(key) == JSONObject.NULL) {
            throw IllegalArgumentException("$key is required")
        }
        val value = json.opt(key) as? String ?: throw IllegalArgumentException("$key must be a string")
        if (!allowBlank && value.isBlank()) {
            throw IllegalArgumentException("$key must not be blank")
        }
        return value
    }

    private fun optionalString(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.opt(key) == JSONObject.NULL) {
            return null
        }
        return (json.opt(key) as? String) ?: throw IllegalArgumentException("$key must be a string")
    }

    private fun requireInt(json: JSONObject, key: String): Int {
        if (!json.has(key) || json.opt(key) == JSONObject.NULL) {
            throw IllegalArgumentException("$key is required")
        }
        return numberToInt(json.opt(key), key)
    }

    private fun optionalInt(json: JSONObject, key: String, default: Int): Int {
        if (!json.has(key) || json.opt(key) == JSONObject.NULL) {
            return default
        }
        return numberToInt(json.opt(key), key)
    }

    private fun numberToInt(value: Any?, key: String): Int {
        val number = value as? Number ?: throw IllegalArgumentException("$key must be an integer")
        val longValue = number.toLong()
        // Rejects fractions and out-of-range values: 3.0 passes as 3, 3.5 fails because 3.5 !=
        // 3.0, and 3000000000 fails the Int range check.
        if (number.toDouble() != longValue.toDouble() || longValue !in Int.MIN_VALUE..Int.MAX_VALUE) {
            throw IllegalArgumentException("$key must be an integer")
        }
        return longValue.toInt()
    }

    private fun jsonToNativeValue(value: Any?): Any? {
        return when (value) {
            // Maps JSON null to Kotlin null so that map consumers never see JSONObject.NULL.
            null, JSONObject.NULL -> null
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> List(value.length()) { index -> jsonToNativeValue(value.opt(index)) }
            else -> value
        }
    }
}
