/*
 * Bundles a user name and password as one immutable login value.
 */
package com.obvidor.nimbus.Login.Model

data class LoginRequestModel(
    val user_name: String,
    val password: String
)
