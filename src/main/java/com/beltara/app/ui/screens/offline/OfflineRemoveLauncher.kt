/*
 * Removes one track's offline cache by its id in a new coroutine on the given scope; invoking it
 * returns without waiting for the removal.
 */
package com.beltara.app.ui.screens.offline

import com.beltara.app.di.AppContainer
import com.beltara.app.offline.OfflineItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OfflineRemoveLauncher(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val item: OfflineItem
) : () -> Unit {
    /**
     * Errors thrown by remove go to the scope, not to the caller of invoke.
     */
    override fun invoke() { scope.launch { container.offlineManager.remove(item.track.id) } }
}

/** 删除这一首的离线缓存。 */
internal fun removeOfflineCache(scope: CoroutineScope, container: AppContainer, item: OfflineItem) =
    OfflineRemoveLauncher(scope, container, item)()
