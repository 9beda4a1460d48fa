package com.beltara.app.login

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Carries OAuth login results to collectors in the UI, decoupled via a hot flow.
 */
object OAuthLoginBus {
    data class Event(
        val provider: String,
        val code: String?,
        val message: String? = null,
    )

    val events = MutableSharedFlow<Event>(extraBufferCapacity = 4)

    fun post(provider: String, code: String?, message: String? = null) {
        /**
         * No replay: events posted with no collector are lost; with four buffered, tryEmit drops
         * the event.
         */
        events.tryEmit(Event(provider, code, message))
    }
}
