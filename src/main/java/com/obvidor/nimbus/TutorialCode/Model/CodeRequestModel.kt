/*
 * Pairs a code string with a student id in one immutable value.
 */
package com.obvidor.nimbus.TutorialCode.Model

data class CodeRequestModel(
    val code: String,
    val student_id: String
)
