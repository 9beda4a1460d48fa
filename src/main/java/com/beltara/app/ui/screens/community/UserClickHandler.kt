/*
 * Opens a user profile only for positive ids; zero or negative ids do nothing.
 */
package com.beltara.app.ui.screens.community

internal fun UserClickHandler(navToUserProfile: (Long) -> Unit, userId: Long) {
    if (userId > 0) navToUserProfile(userId)
}
