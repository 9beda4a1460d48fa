/*
 * Opens a profile only for positive user ids; zero or negative ids are ignored.
 */
package com.beltara.app.ui.screens.community

internal class NavigateToProfileIfValid(
    private val navToUserProfile: (Long) -> Unit,
) : (Long) -> Unit {
    override fun invoke(uid: Long) {
        if (uid > 0) navToUserProfile(uid)
    }
}
