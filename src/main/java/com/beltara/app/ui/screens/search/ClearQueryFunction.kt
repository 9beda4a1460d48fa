/*
 * Function object that clears the search query when invoked.
 */
package com.beltara.app.ui.screens.search

/** 清空输入框。 */
internal class ClearQueryFunction(val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearQuery()
    }
}
