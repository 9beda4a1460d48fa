/*
 * Adapts the view model's refresh into a no-argument callback.
 */
package com.beltara.app.ui.screens.userprofile

private class UserProfileRefreshAction(
    private val viewModel: UserProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
