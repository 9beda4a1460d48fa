/*
 * Content-type function that returns null for every item it receives.
 */
package com.beltara.app.ui.screens.routine

object NullResultLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
