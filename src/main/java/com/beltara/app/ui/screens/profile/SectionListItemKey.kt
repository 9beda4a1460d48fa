/*
 * Turns a two-argument key function into an index-only lookup by passing it the item at that
 * index.
 */
package com.beltara.app.ui.screens.profile

class SectionListItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any {
      return key(index, items[index])
  }
}
