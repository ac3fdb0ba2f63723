/*
 * Carries one feedback submission as string fields: two answers, a comment, and the session,
 * student and tutorial ids.
 */
package com.obvidor.nimbus.Feedback.Model

data class PostFeedbackRequestModel(
    val feedback_question_id: String,
    val answer: String,
    val question_id: String,
    val question_answer: String,
    val session_id: String,
    val student_id: String,
    val tutorial_id: String,
    val comment: String
)
