package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.UserProfileDto
import com.beltara.app.util.UiState

/** 个人主页列表中“作品 / 收藏”两个标签页所在的行。 */
internal class ProfileTabsItem(
    private val ui: androidx.compose.runtime.State<UserProfileUiState>,
    private val viewModel: UserProfileViewModel,
) : (androidx.compose.foundation.lazy.LazyItemScope, Composer, Int) -> Unit {
    /**
     * Lays out a Row with two equal-width tab cells, each showing its count from the loaded
     * profile.
     */
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, composer: Composer, changed: Int) {
    if (changed and 0x11 == 0x10 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                -2018056268,
                changed,
                -1,
                "com.beltara.app.ui.screens.userprofile.UserProfileScreen.<anonymous>.<anonymous>.<anonymous> (UserProfileScreen.kt:93)",
            )
        }

        // This is null unless the profile is UiState.Success. Both counts then fall back to 0, so
        // while loading the labels read "作品 0" and "收藏 0".
        val dto: UserProfileDto? = (ui.value.profile as? UiState.Success<UserProfileDto>)?.data
        // Order matters here. Clip comes before background so the surface colour follows the 16dp
        // corners. Padding comes last and insets the cells 4dp inside the coloured area.
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(4.dp)
        val model = viewModel

        // Row 布局节点的展开：起始对齐、顶部对齐
        sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
        val measurePolicy = rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
        sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val compositeKeyHash = composer.compoundKeyHash
        val localMap = composer.currentCompositionLocalMap
        val materialized = composer.materializeModifier(modifier)
        val constructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        // Fails fast unless the composer has an applier to attach the node to.
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // A node is built only on first insertion. On recomposition the existing node is reused
        // and only its properties are set again.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val nodeUpdater = Updater<ComposeUiNode>(composer)
        nodeUpdater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        nodeUpdater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is stored and pushed to the node only when inserting or when it differs
        // from the last stored value.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        nodeUpdater.set(materialized, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
        val scope: RowScope = RowScopeInstance

        val tracksLabel = "作品 ${dto?.trackCount ?: 0}"
        // Tab keys are plain strings that must match what setTab receives ("tracks" or
        // "favorites"); any other value leaves neither cell selected.
        val tracksSelected = ui.value.tab == "tracks"
        // weight(1f) on both cells splits the row evenly, so each cell gets half of the width left
        // after padding.
        val tracksModifier = with(scope) { Modifier.weight(1f) }
        composer.startReplaceGroup(519286494)
        // Each click lambda is remembered per model instance, so a cell keeps the same callback
        // across recompositions.
        val tracksChanged = composer.changedInstance(model)
        var tracksClick = composer.rememberedValue()
        if (tracksChanged || tracksClick === Composer.Empty) {
            tracksClick = { model.setTab("tracks") }
            composer.updateRememberedValue(tracksClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onTracksClick = tracksClick as () -> Unit
        composer.endReplaceGroup()
        TabCell(tracksLabel, tracksSelected, tracksModifier, onTracksClick, composer, 0, 0)

        val favoritesLabel = "收藏 ${dto?.favoriteCount ?: 0}"
        val favoritesSelected = ui.value.tab == "favorites"
        val favoritesModifier = with(scope) { Modifier.weight(1f) }
        composer.startReplaceGroup(519290849)
        val favoritesChanged = composer.changedInstance(model)
        var favoritesClick = composer.rememberedValue()
        if (favoritesChanged || favoritesClick === Composer.Empty) {
            favoritesClick = { model.setTab("favorites") }
            composer.updateRememberedValue(favoritesClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onFavoritesClick = favoritesClick as () -> Unit
        composer.endReplaceGroup()
        TabCell(favoritesLabel, favoritesSelected, favoritesModifier, onFavoritesClick, composer, 0, 0)

        sourceInformationMarkerEnd(composer)
        // Closes the Row node, so both TabCells must be emitted before this call.
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}


}
