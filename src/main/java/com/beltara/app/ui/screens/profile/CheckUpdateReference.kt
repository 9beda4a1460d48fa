/*
 * Wraps a ProfileViewModel as a no-argument function that calls checkUpdate.
 */
package com.beltara.app.ui.screens.profile

internal class CheckUpdateReference(
  private val receiver: ProfileViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.checkUpdate()
  }
}
