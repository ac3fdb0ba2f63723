/*
 * Data holder for a forgot-password reply: a success flag, a numeric status and a message.
 */
package com.obvidor.nimbus.ForgotPassword.Model

data class ForgotPasswordResponseModel(val success : Boolean, val status : Int, val message : String){}
