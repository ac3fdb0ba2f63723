/*
 * Carries a success flag, status code, message and DeptData list.
 */
package com.obvidor.nimbus.Register.Model

data class DepartmentTypeResponseModel(
        val success: Boolean,
        val status: Int,
        val message: String,
        val data: List<DeptData>
)
