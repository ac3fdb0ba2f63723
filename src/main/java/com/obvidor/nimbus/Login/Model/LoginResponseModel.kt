/*
 * Wraps one non-null LoginResponsDataModel with a success flag, integer status and message.
 */
package com.obvidor.nimbus.Login.Model

data class LoginResponseModel(
    val success: Boolean,
    val status: Int,
    val message: String,
    val data: LoginResponsDataModel
)
