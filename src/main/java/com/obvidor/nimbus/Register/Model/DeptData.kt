/*
 * Pairs an integer id with a name; the spinner adapter displays only the name.
 */
package com.obvidor.nimbus.Register.Model

data class DeptData(
        val department_id: Int,
        val name: String
)
