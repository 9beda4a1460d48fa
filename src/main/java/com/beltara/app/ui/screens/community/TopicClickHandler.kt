/*
 * Passes the topic unchanged to the navigation callback, without any checks.
 */
package com.beltara.app.ui.screens.community

internal fun TopicClickHandler(navToTopic: (String) -> Unit, topic: String) {
    navToTopic(topic)
}
