/*
 * Logs in either as a guest by device id or with a WeChat code. Both routes pass their Result
 * through saveAuth. On success, saveAuth sets the token in the container and saves the token and
 * user profile to settings. On failure, it returns the Result unchanged and leaves the stored
 * login as it was. logout clears both places.
 */
package com.beltara.app.data.repo

import com.beltara.app.data.remote.AuthResponse
import com.beltara.app.data.remote.GuestLoginRequest
import com.beltara.app.data.remote.WechatLoginRequest
import com.beltara.app.di.AppContainer

class AuthRepository(private val container: AppContainer) {

    suspend fun guestLogin(): Result<AuthResponse> {
        val result = apiCall {
            val deviceId = container.settings.getOrCreateDeviceId()
            container.api.guestLogin(GuestLoginRequest(deviceId))
        }
        return saveAuth(result)
    }

    suspend fun wechatLogin(code: String): Result<AuthResponse> {
        val result = apiCall { container.api.wechatLogin(WechatLoginRequest(code)) }
        return saveAuth(result)
    }

    private suspend fun saveAuth(result: Result<AuthResponse>): Result<AuthResponse> {
        result.getOrNull()?.let { resp ->
            container.updateAuthToken(resp.token)
            container.settings.setAuth(
                resp.token,
                resp.user.email,
                resp.user.nickname,
                resp.user.provider,
                resp.user.avatar,
                resp.user.id,
                resp.user.bio,
            )
        }
        return result
    }

    suspend fun logout() {
        container.updateAuthToken(null)
        container.settings.clearAuth()
    }
}
