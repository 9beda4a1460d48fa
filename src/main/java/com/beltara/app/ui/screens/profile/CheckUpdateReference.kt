package com.beltara.app.ui.screens.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CheckUpdateReference(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, ProfileViewModel::class.java, "checkUpdate",
    "checkUpdate()V", 0), Function0<Unit> {
  /**
   * The bound receiver is cast on each call, so it must be a ProfileViewModel.
   */
  override fun invoke() {
    (this.receiver as ProfileViewModel).checkUpdate()
  }
}
