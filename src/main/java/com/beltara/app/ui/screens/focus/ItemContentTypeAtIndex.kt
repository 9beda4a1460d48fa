/*
 * Turns a per-sound content-type function into one that takes a list index.
 */
package com.beltara.app.ui.screens.focus

import com.beltara.app.data.remote.MixerSoundDto

class ItemContentTypeAtIndex(
  private val contentType: Function1<MixerSoundDto, Any?>,
  private val items: List<MixerSoundDto>,
) : Function1<Int, Any?> {
  /**
   * Throws if index is outside items.
   */
  public override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
