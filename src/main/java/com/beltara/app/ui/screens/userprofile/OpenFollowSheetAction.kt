/*
 * Adapts the view model's openFollowSheet into a one-string-argument callback.
 */
package com.beltara.app.ui.screens.userprofile

private class OpenFollowSheetAction(
    private val viewModel: UserProfileViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.openFollowSheet(it)
    }
}
