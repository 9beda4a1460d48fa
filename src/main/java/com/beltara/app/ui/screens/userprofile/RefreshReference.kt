/*
 * Exposes the view model's refresh as a no-argument callback object.
 */
package com.beltara.app.ui.screens.userprofile

/** 指向 [UserProfileViewModel.refresh] 的回调。 */
internal class RefreshReference(
    private val viewModel: UserProfileViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.refresh()
    }
}
