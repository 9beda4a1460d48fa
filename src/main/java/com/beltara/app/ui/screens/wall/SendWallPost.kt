/*
 * Posts the input text through the wall repository. On success it clears the input and bumps
 * today's count, then either prepends the created message to the loaded list or bumps refreshKey
 * so the wall reloads. On failure the error goes to the login check and then, if unhandled, to a
 * toast.
 */
package com.beltara.app.ui.screens.wall

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.beltara.app.data.remote.WallMessageDto
import com.beltara.app.data.remote.WallResponse
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState

internal suspend fun sendWallPost(
    container: AppContainer,
    input: MutableState<String>,
    todayCount: MutableIntState,
    state: MutableState<UiState<WallResponse>>,
    tab: MutableState<String>,
    refreshKey: MutableIntState,
    context: Context,
    navToLogin: () -> Unit,
    sending: MutableState<Boolean>,
) {
    container.wallRepo.post(input.value)
        .onSuccess { created: WallMessageDto ->
            input.value = ""
            todayCount.intValue += 1
            val success = state.value as? UiState.Success
            // Prepending only fits when the "latest" tab already holds loaded data; other tabs or
            // states reload instead.
            if (success != null && tab.value == "latest") {
                state.value = UiState.Success(
                    success.data.copy(items = listOf(created) + success.data.items)
                )
            } else {
                refreshKey.intValue += 1
            }
            goodnightWallToast(context, "已贴到墙上，晚安 \uD83C\uDF19")
        }
        .onFailure { e ->
            if (!goodnightWallRequireLogin(navToLogin, context, e)) {
                goodnightWallToast(context, e.message ?: "发布失败")
            }
        }
    // Reached after either result callback, so the send control is re-enabled.
    sending.value = false
}
