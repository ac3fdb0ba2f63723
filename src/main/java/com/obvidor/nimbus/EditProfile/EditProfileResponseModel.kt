/*
 * Pairs a success flag, status code and message with one EditProfileDataModel payload.
 */
package com.obvidor.nimbus.EditProfile

data class EditProfileResponseModel (
    val success : Boolean,
    val status : Int,
    val message : String,
    val data : EditProfileDataModel
)
