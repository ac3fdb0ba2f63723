/*
 * Holds one question, its four answer options, the correct answer, the answered flag and the
 * student id as nullable strings; DBHelper maps each table row to one instance. The constructor
 * sets only the question and answer fields, and the rest stay empty strings until assigned.
 */
package com.obvidor.nimbus.DB

class QuestionnariesData(questionID: String?, questionText: String,
                                         answerA: String?, answerB: String?,
                                         answerC: String?, answerD: String?) {
    /**
     * DBHelper never sets this field, so it stays 0 for objects built from the database.
     */
    var id = 0
    var questionID: String? = ""
    var questionText: String? = ""

    var answerA: String? = ""
    var answerB: String? = ""
    var answerC: String? = ""
    var answerD: String? = ""

    var correctAnswer: String? = ""
    var isAnswered: String? = ""
    var studentID: String? = ""


    init {
        this.questionID = questionID
        this.questionText = questionText
        this.answerA = answerA
        this.answerB = answerB
        this.answerC = answerC
        this.answerD = answerD

    }
}
