/*
 * Data holder for the email address sent in a forgot-password request.
 */
package com.obvidor.nimbus.ForgotPassword.Model

data class ForgotPasswordRequestModel(val email : String){}
