/*
 * Holds a question-set API response with a success flag, status code, message and questions, each
 * carrying an id, text and four answers.
 */
package com.obvidor.nimbus.Questionaries

import java.io.Serializable
import java.util.ArrayList

data class QuestionSetResponseModel(

        val success  : Boolean ,
        val status   : Int ,
        val message  : String ,
        val data     : ArrayList<QuestionSetDataModel>

):Serializable {

    /**
     * Serializable lets instances travel as Intent or Bundle extras.
     */
    data class QuestionSetDataModel(
            val question_id             : String,
            val question_text           : String,
            val answer_1                : String,
            val answer_2                : String,
            val answer_3                : String,
            val answer_4                : String) : Serializable
}
