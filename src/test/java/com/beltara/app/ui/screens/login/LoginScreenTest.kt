/*
 * Checks login from a signed-out state. The WeChat button must show one of two in-place messages,
 * one for a device without WeChat and one for a missing app id. Guest entry must call onDone once
 * and leave a token and a positive user id in c.settings.
 */
package com.beltara.app.ui.screens.login

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltara.app.TestApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun wechatSaysWhyAndGuestLoginStoresTheAccountAndReturns() {
        val c = TestApp.container()
        runBlocking { c.authRepo.logout() }
        var done = 0
        rule.setContent { LoginScreen(onDone = { done++ }) }
        // WeChat is not installed here (or has no app id): the screen says so in place.
        rule.onNodeWithText("微信登录").performClick()
        assertTrue(listOf("未安装微信，请先安装微信", "微信登录暂未配置（开放平台 AppID 为空）")
            .any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        rule.onNodeWithText("游客进入").performClick()
        // Guest login finishes asynchronously, so done is polled rather than read right away.
        rule.waitUntil(10_000) { done == 1 }
        assertNotNull(runBlocking { c.settings.token.first() })
        assertTrue(runBlocking { c.settings.userId.first() } > 0)
    }
}
