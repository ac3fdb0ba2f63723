/*
 * Holds the registered person's record: contact, passport, CDC and INDOS details, applied position
 * and department type, each as a non-null string.
 */
package com.obvidor.nimbus.Register.Model

data class RegisterResponseDataModel(
    val student_id: String,
    val name: String,
    val email: String,
    val phone: String,
    val address: String,
    val passport_number: String,
    val passport_issued_place: String,
    val cdc_number: String,
    val cdc_issued_place: String,
    val position_applied: String,
    val department_type: String,
    val indos_number: String
)
