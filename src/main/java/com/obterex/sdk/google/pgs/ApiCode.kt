/*
 * Defines the integer result codes. OK is 1 and every failure code is negative: -1000s for init
 * and login, -1100s for achievements, -1200s for parameter and Unity-context errors.
 */
package com.obterex.sdk.google.pgs

internal object ApiCode {
    const val OK = 1
    const val E_PGS_LOGIN_FAIL = -1001
    const val E_USER_CANCEL = -1002
    const val E_PGS_NOT_LOGIN = -1003
    const val E_INIT_FAIL = -1000
    const val E_INVALID_ID = -1100
    const val E_INVALID_STEPS = -1101
    const val E_INVALID_TYPE = -1102
    const val E_UNLOCK_ACHIEVEMENT_FAIL = -1103
    const val E_OPEN_ACHIEVEMENT_UI_FAIL = -1104
    const val E_QUERY_REMOTE_ACHIEVEMENT_FAIL = -1105
    const val E_INVALID_PARAMS = -1200
    const val E_UNITY_CONTEXT_UNAVAILABLE = -1201
}
