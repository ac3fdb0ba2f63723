/*
 * Holds a student's edited contact details and old and new passwords as one request.
 */
package com.obvidor.nimbus.EditProfile

data class EditProfileRequestModel (
    val student_id : String,
    val name : String,
    val email : String,
    val phone : String,
    val address : String,
    val old_password : String,
    val new_password : String
)
