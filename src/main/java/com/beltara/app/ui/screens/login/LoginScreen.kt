/*
 * Renders a login screen that offers WeChat sign-in or guest entry. Two remembered state holders,
 * loading and error, are shared by the UI, submit and wechat. The guest button calls submit
 * directly. The WeChat button calls wechat, which only launches external authorization and marks
 * loading as "wechat". The authorization result comes back through OAuthLoginBus and is collected
 * in the LaunchedEffect, which hands any code to submit. submit runs the repository call, then
 * calls onDone on success or shows the failure message.
 */
package com.beltara.app.ui.screens.login

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beltara.app.BeltaraApp
import com.beltara.app.login.OAuthLoginBus
import com.beltara.app.login.WechatLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 微信品牌绿。 */
private val WechatGreen = Color(0xFF07C160)

/**
 * 登录页：微信一键登录，或以游客身份进入。
 */
@Composable
fun LoginScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Assumes the application object is BeltaraApp; any other type throws here.
    val container = (context.applicationContext as BeltaraApp).container
    val scope = rememberCoroutineScope()
    // Null means idle. Otherwise it holds the provider ("wechat" or "guest") whose authorization
    // or request is pending. Any non-null value disables both buttons and shows a spinner on the
    // matching one.
    val loading = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // 微信回执事件：只处理与当前登录方式一致的事件；收到即放开按钮锁，
    // 有授权码则换登录，否则展示错误。
    LaunchedEffect(Unit) {
        OAuthLoginBus.events.collect { event ->
            if (loading.value != event.provider) return@collect
            val code = event.code
            if (code.isNullOrBlank()) {
                loading.value = null
                error.value = event.message
            } else {
                // Loading must be cleared before calling submit, because submit returns at once
                // while loading is non-null. submit then sets loading back to the same provider
                // for the code exchange.
                loading.value = null
                submit(scope, loading, error, onDone, event.provider) { container.authRepo.wechatLogin(code) }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFF7C5CFF), Color(0xFF4DD6C4))),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text("🌙", style = MaterialTheme.typography.headlineLarge)
        }
        Spacer(Modifier.height(16.dp))
        Text("声梦", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            "微信一键登录，或以游客身份进入",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        )
        Spacer(Modifier.height(32.dp))

        Button(
            onClick = { wechat(context, error, loading) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = loading.value == null,
            colors = ButtonDefaults.buttonColors(
                containerColor = WechatGreen,
                contentColor = Color.White,
                disabledContainerColor = WechatGreen.copy(alpha = 0.55f),
                disabledContentColor = Color.White.copy(alpha = 0.8f),
            ),
        ) {
            // The spinner covers both waiting for the WeChat app and the later code exchange,
            // since loading stays "wechat" through both.
            if (loading.value == "wechat") {
                CircularProgressIndicator(Modifier.height(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("微信登录")
            }
        }

        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = { submit(scope, loading, error, onDone, "guest") { container.authRepo.guestLogin() } },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = loading.value == null,
        ) {
            if (loading.value == "guest") {
                CircularProgressIndicator(Modifier.height(22.dp), strokeWidth = 2.dp)
            } else {
                Text("游客进入")
            }
        }
        Spacer(Modifier.height(8.dp))

        // This message is cleared when a new submit starts or when wechat successfully launches
        // authorization. It is set by a failed check, an event without a code, or a failed Result.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "游客登录用本机设备标识静默创建账号，收藏与创作随账号保存；" +
                "\n卸载重装数据保留，恢复出厂会生成新身份",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** 发登录请求：登录中锁住所有按钮（加载中不响应点击）；成功回调 onDone，失败展示错误。 */
private fun submit(
    scope: CoroutineScope,
    loading: MutableState<String?>,
    error: MutableState<String?>,
    onDone: () -> Unit,
    provider: String,
    block: suspend () -> Result<*>,
) {
    // This guard repeats the disabled-button rule, so the LaunchedEffect collector is held to the
    // same rule and cannot start overlapping requests.
    if (loading.value != null) return
    loading.value = provider
    error.value = null
    scope.launch {
        // block reports failure as a Result value. This coroutine turns that value into either
        // navigation or an error message.
        val result = block()
        // Loading is cleared before fold, so the buttons re-enable on both success and failure.
        loading.value = null
        result.fold({ onDone() }, { error.value = it.message })
    }
}

/** 拉起微信授权。未配置/未安装/拉起失败就地报错；授权结果经 OAuthLoginBus 回传。 */
private fun wechat(context: Context, error: MutableState<String?>, loading: MutableState<String?>) {
    // The checks run in order and the first failing one sets its message and stops. sendAuth is
    // therefore only attempted when WeChat is configured and installed. Loading becomes "wechat"
    // only after sendAuth returns true, so the collector ignores WeChat events until then.
    when {
        !WechatLogin.configured -> error.value = "微信登录暂未配置（开放平台 AppID 为空）"
        !WechatLogin.installed(context) -> error.value = "未安装微信，请先安装微信"
        !WechatLogin.sendAuth(context) -> error.value = "拉起微信失败，请重试"
        else -> {
            error.value = null
            loading.value = "wechat"
        }
    }
}
