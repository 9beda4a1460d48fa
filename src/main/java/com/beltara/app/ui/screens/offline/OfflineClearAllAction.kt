/*
 * Clears every offline item through the container's offline manager, run directly in the calling
 * coroutine; the helper below passes its own receiver scope as the argument.
 */
package com.beltara.app.ui.screens.offline

import com.beltara.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class OfflineClearAllAction(private val container: AppContainer) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { container.offlineManager.clearAll() }
}

/** 清空全部离线内容。 */
internal suspend fun CoroutineScope.clearOfflineContent(container: AppContainer) = OfflineClearAllAction(container)(this)
