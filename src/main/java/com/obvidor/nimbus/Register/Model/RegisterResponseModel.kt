/*
 * Wraps a registration reply: success flag, numeric status, message and the registered record.
 */
package com.obvidor.nimbus.Register.Model

data class RegisterResponseModel(
    val success: Boolean,
    val status: Int,
    val message: String,
    val data: RegisterResponseDataModel
)
