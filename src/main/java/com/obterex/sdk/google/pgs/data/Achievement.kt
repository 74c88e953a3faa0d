package com.obterex.sdk.google.pgs.data

import org.json.JSONException
import org.json.JSONObject

/**
 * 成就数据类
 *
 * @property id 成就 ID（字符串）
 * @property type 成就类型 1:标准成就 2:增量成就 3:隐藏成就
 * @property steps 增量成就的增量步数（type=2 时有效）
 * @property name 成就名称（可选）
 */
data class Achievement(
        val id: String,
        val name: String?,
        val steps: Int,
        val type: Int,
) {
    companion object {
        const val TYPE_STANDARD = 1
        const val TYPE_INCREMENTAL = 2
        const val TYPE_HIDDEN = 3
    }

    /** 转换为 JSON 对象 */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        // A null name is written as an empty string, so the JSON never holds null here.
        put("name", name ?: "")
        put("steps", steps)
        put("type", type)
    }
    
    /**
     * Only the id is quoted; a null name prints as null.
     */
    override fun toString(): String {
        return "Achievement(id='$id', name=$name, steps=$steps, type=$type)"
    }
}
