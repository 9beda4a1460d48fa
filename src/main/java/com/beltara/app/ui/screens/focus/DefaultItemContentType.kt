/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.beltara.app.ui.screens.focus

object DefaultItemContentType : Function1<Any?, Void?> {
  public override operator fun invoke(item: Any?): Void? = null
}
