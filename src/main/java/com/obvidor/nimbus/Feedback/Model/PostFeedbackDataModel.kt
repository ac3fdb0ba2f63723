/*
 * Holds a feedback outcome made of per-session totals, an overall integer score and a result
 * string, all Serializable.
 */
package com.obvidor.nimbus.Feedback.Model

import java.io.Serializable

data class PostFeedbackDataModel (
    val session_result : List<SessionResult>,
    val final_result : Int,
    val result : String
) : Serializable {
    /**
     * Also Serializable, since Java serialization of the outer object fails on any
     * non-serializable element in session_result.
     */
    data class SessionResult (
        val session_id : Int,
        val session_name : String,
        val total_marks : Int
    ) : Serializable
}
