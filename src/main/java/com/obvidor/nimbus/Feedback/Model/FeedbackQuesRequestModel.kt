/*
 * Holds a single session_id, kept as a String here while PostFeedbackDataModel uses Int.
 */
package com.obvidor.nimbus.Feedback.Model

data class FeedbackQuesRequestModel (
    val session_id : String
)
