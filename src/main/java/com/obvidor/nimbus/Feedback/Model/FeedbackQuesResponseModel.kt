/*
 * Wraps a list of FeedbackQuesDataModel questions with a success flag, status code and message.
 */
package com.obvidor.nimbus.Feedback.Model

data class FeedbackQuesResponseModel (
    val success : Boolean,
    val status : Int,
    val message : String,
    val data : List<FeedbackQuesDataModel>
)
