/*
 * Holds one feedback question with four answer texts; markedAnswer alone is mutable, so a
 * selection can be stored in place.
 */
package com.obvidor.nimbus.Feedback.Model

data class FeedbackQuesDataModel (
    val feedback_question_id : Int,
    val question_text : String,
    val answer_1 : String,
    val answer_2 : String,
    val answer_3 : String,
    val answer_4 : String,
    var markedAnswer : String
)
