/*
 * Groups a student's identity, contact, passport, CDC and INDOS numbers, applied position and
 * department into one immutable record, where every field is a non-null String.
 */
package com.obvidor.nimbus.Login.Model

data class LoginResponsDataModel(

    val student_id: String,
    val name: String,
    val email: String,
    val phone: String,
    val address:  String,
    val passport_number: String,
    val passport_issued_place:  String,
    val cdc_number: String,
    val cdc_issued_place: String,
    val position_applied: String,
    val department_type: String,
    val indos_number: String

)
