package com.beltara.app.ui.screens.profile

/**
 * Always returns null. An out-of-range index still throws from `items[index]`.
 */
class SectionListItemContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
      // The item is still read, but no content type is given
      items[index]
      return null
  }
}
