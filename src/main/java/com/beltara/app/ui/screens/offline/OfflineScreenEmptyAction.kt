/*
 * A single shared callback that does nothing when invoked.
 */
package com.beltara.app.ui.screens.offline

internal object OfflineScreenEmptyAction : () -> Unit { override fun invoke() {} }
