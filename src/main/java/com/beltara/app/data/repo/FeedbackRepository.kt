package com.beltara.app.data.repo

import com.beltara.app.BuildConfig
import com.beltara.app.data.remote.FeedbackDto
import com.beltara.app.data.remote.FeedbackSubmitRequest
import com.beltara.app.di.AppContainer

/**
 * Submit and list the current user's feedback / suggestions.
 */
class FeedbackRepository(private val container: AppContainer) {

    suspend fun submit(category: String, content: String, contact: String): Result<FeedbackDto> =
        apiCall {
            // Only contact is trimmed; category and content go out as given. appVersion is a fixed
            // string sent with every submission.
            container.api.submitFeedback(FeedbackSubmitRequest(
                category = category,
                content = content,
                contact = contact.trim(),
                appVersion = BuildConfig.VERSION_NAME,
            ))
        }

    /**
     * Failures come back as Result.failure with apiCall's message rather than throwing.
     */
    suspend fun myFeedback(): Result<List<FeedbackDto>> =
        apiCall { container.api.myFeedback().items }
}
