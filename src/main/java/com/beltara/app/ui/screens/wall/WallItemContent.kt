/*
 * Renders the message at a list index, merging the server's like state with optimistic overrides
 * kept in a shared map keyed by message id. Tapping like flips the override at once, then calls
 * the repository toggle in the given scope. On failure the override is removed so the server
 * values show again, and the error leads to login or a toast.
 */
package com.beltara.app.ui.screens.wall

import android.content.Context
import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.WallMessageDto
import com.beltara.app.di.AppContainer
import com.beltara.app.ui.components.hapticTap
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 晚安墙列表的单条留言内容 */
internal class WallItemContent(
    private val items: List<WallMessageDto>,
    private val likedOverrides: SnapshotStateMap<Long, Pair<Boolean, Int>>,
    private val view: View,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context,
    private val navToLogin: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val m = items[index]
        // 本地点赞覆盖优先于服务端返回的状态
        val likedOverride = likedOverrides[m.id]
        val isLiked = likedOverride?.first ?: m.isLiked
        val likes = likedOverride?.second ?: m.likeCount
        // Indent cycles by id, e.g. id 7 gives 7 % 3 = 1, so 14dp.
        val indent = (m.id % 3).toInt() * 14
        // The keys include isLiked and likes so the lambda is rebuilt with current values after
        // each toggle.
        val onLike: () -> Unit = remember(view, isLiked, m, likes, scope, container, context, navToLogin) {
            {
                view.hapticTap()
                val next = !isLiked
                // Example: a liked message with 5 likes becomes (false, 4).
                likedOverrides[m.id] = next to likes + if (next) 1 else -1
                scope.launch {
                    container.wallRepo.toggleLike(m.id).onFailure { e ->
                        likedOverrides.remove(m.id)
                        if (!goodnightWallRequireLogin(navToLogin, context, e)) {
                            goodnightWallToast(context, e.message ?: "点赞失败")
                        }
                    }
                }
            }
        }
        WallBubble(
            m = m,
            isLiked = isLiked,
            likes = likes,
            indent = indent.dp,
            onLike = onLike,
        )
    }
}
