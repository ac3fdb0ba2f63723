/*
 * Holds a feedback post's result: success flag, numeric status, message text and a
 * PostFeedbackDataModel payload.
 */
package com.obvidor.nimbus.Feedback.Model

data class PostFeedbackResponseModel(
    val success: Boolean,
    val status: Int,
    val message: String,
    val data: PostFeedbackDataModel
)
