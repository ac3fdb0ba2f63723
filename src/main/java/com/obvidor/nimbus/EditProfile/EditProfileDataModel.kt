/*
 * Immutable record of a student's profile fields, all non-null strings, with equality, hashing and
 * copy generated because it is a data class.
 */
package com.obvidor.nimbus.EditProfile

data class EditProfileDataModel (
        val student_id : String,
        val name : String,
        val email : String,
        val phone : String,
        val address : String,
        val passport_number : String,
        val passport_issued_place : String,
        val cdc_number : String,
        val cdc_issued_place : String,
        val position_applied : String,
        val department_type : String,
        val indos_number : String


)
