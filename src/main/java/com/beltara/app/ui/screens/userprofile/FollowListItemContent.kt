/*
 * Renders one row of a follow list for a lazy list: for a given index it reads that FollowUserDto
 * and lays out avatar, nickname, an optional bio line and a follow chip. Tapping the row calls
 * onDismiss before onOpenUser with the user's id, while tapping the chip calls onToggleFollow with
 * the whole dto. The chip's label, text color and outline-versus-fill style all switch on the same
 * isFollowing flag.
 */
package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.FollowUserDto
import com.beltara.app.ui.components.Avatar

/**
 * Implements the composable item-content function type, so an instance can be passed where a lazy
 * list expects content for each index.
 */
private class FollowListItemContent(
    private val items: List<FollowUserDto>,
    private val onDismiss: () -> Unit,
    private val onOpenUser: (Long) -> Unit,
    private val onToggleFollow: (FollowUserDto) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, since List.get throws otherwise; items should be the same
        // list the lazy list was sized from.
        val dto = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable {
                // onDismiss runs before onOpenUser, so the dismiss callback always finishes its
                // work before the user-opening callback is invoked.
                onDismiss()
                onOpenUser(dto.id)
            }.padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                dto.avatar,
                dto.nickname,
                dto.id,
                Modifier.size(40.dp),
            )
            // weight(1f) gives the text column all the width left after the 40dp avatar and the
            // chip, so long names ellipsize instead of pushing the chip off the row.
            Column(
                Modifier.weight(1f).padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    dto.nickname,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Bios that are empty or whitespace-only are skipped, leaving the nickname alone
                // in the column.
                if (dto.bio.isNotBlank()) {
                    Text(
                        dto.bio,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(
                            alpha = 0.62f
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            val followLabel =
                if (dto.isFollowing) "已关注" else "+ 关注"
            val labelMedium = MaterialTheme.typography.labelMedium
            val followColor =
                if (dto.isFollowing) MaterialTheme.colorScheme.onBackground.copy(
                    alpha = 0.65f
                ) else MaterialTheme.colorScheme.primary
            val clipModifier = Modifier.clip(CircleShape)
            // A followed user gets a faint 1dp circular outline; an unfollowed user gets a tinted
            // primary fill in the same circle shape.
            val outlineOrFill =
                if (dto.isFollowing) Modifier.border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.onBackground.copy(
                        alpha = 0.22f
                    ),
                    shape = CircleShape,
                ) else Modifier.background(
                    MaterialTheme.colorScheme.primary.copy(
                        alpha = 0.14f
                    ), CircleShape
                )
            val chipModifier = clipModifier.then(outlineOrFill)
            Text(
                followLabel,
                style = labelMedium,
                color = followColor,
                modifier = chipModifier.clickable { onToggleFollow(dto) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}
