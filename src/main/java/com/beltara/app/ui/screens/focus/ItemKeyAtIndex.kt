/*
 * Turns a per-sound key function into one that takes a list index.
 */
package com.beltara.app.ui.screens.focus

import com.beltara.app.data.remote.MixerSoundDto

class ItemKeyAtIndex(
  private val key: Function1<MixerSoundDto, Any?>,
  private val items: List<MixerSoundDto>,
) : Function1<Int, Any?> {
  /**
   * Throws if index is outside items.
   */
  public override operator fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
