/*
 * Wraps the WeChat open SDK for login: it lazily builds and registers one IWXAPI client from the
 * build-configured app id. It reports whether the WeChat app is installed and sends a userinfo
 * authorization request, and both return false when the id is blank.
 */
package com.beltara.app.login

import android.content.Context
import com.beltara.app.BuildConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatLogin {
    private const val WECHAT_APP_ID = BuildConfig.WECHAT_APP_ID

    // A blank app id disables WeChat login
    val configured: Boolean get() = WECHAT_APP_ID.isNotBlank()

    @Volatile private var api: IWXAPI? = null

    private fun client(context: Context): IWXAPI? {
        if (!configured) return null
        // The first call creates the client, registers the app id and caches it in api; later
        // calls reuse the cached client.
        return api ?: WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)
            .also { it.registerApp(WECHAT_APP_ID); api = it }
    }

    fun installed(context: Context): Boolean = client(context)?.isWXAppInstalled == true

    /** Initiate WeChat authorization; returns whether sendReq was posted successfully */
    fun sendAuth(context: Context): Boolean {
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "beltara_login"
        }
        return client(context)?.sendReq(req) == true
    }
}
