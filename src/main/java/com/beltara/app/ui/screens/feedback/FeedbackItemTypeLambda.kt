package com.beltara.app.ui.screens.feedback

class FeedbackItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // No content type is given; the item is still read so a bad index fails here.
    override fun invoke(index: Int): Any? {
        items[index]
        // Every index yields null, so all items share one content type.
        return null
    }
}
