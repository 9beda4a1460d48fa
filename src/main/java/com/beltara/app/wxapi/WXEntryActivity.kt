package com.beltara.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.beltara.app.BuildConfig
import com.beltara.app.login.OAuthLoginBus
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信授权回调：把 SendAuth 的 code 交给 OAuthLoginBus，随即关闭。 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private val api by lazy { WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp) OAuthLoginBus.post("wechat", resp.code, resp.errStr)
        finish()
    }
}
