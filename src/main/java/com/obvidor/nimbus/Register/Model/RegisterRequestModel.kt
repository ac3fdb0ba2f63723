/*
 * Groups twelve non-null String fields; even department_type and the number fields are text, so
 * callers convert ids before building it.
 */
package com.obvidor.nimbus.Register.Model

data class RegisterRequestModel(
    val name: String,
    val email: String,
    val password: String,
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
