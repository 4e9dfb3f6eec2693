/*
 * Passes the account and pending login record to FederatedLogin.complete and returns its result
 * unchanged.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import org.json.JSONObject

internal suspend fun completePendingLogin(context: Context, account: Account, pending: org.json.JSONObject) =
    FederatedLogin.complete(context, account, pending)
