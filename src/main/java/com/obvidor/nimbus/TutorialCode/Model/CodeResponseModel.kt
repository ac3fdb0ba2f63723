/*
 * Wraps a success flag, status and message around tutorial data, which lists sessions, each with
 * optional media; every nested level is Serializable.
 */
package com.obvidor.nimbus.TutorialCode.Model

import java.io.Serializable

data class CodeResponseModel(
    val success: Boolean,
    val status: Int,
    val message: String,
    val data: Data
) : Serializable {
    data class Data(
        val session_array: ArrayList<SessionArray>,
        val tutorial_id: String,
        val tutorial_name: String
    ):Serializable {
    }

    data class SessionArray(
        val session_id: String,
        val session_name: String,
        val session_timing: String,
        val description: String,
        val is_completed: String,
        @set:JvmName("strSubmitted") var strSubmitted: String,
        var strMinutes: String,
        var session_media: java.util.ArrayList<SessionMediaListModel>? = null
    ):Serializable{
        @JvmName("completed") fun is_completed() = is_completed

        fun setStrSubmitted(value: String) {
            strSubmitted = value
        }
    }

    data class SessionMediaListModel(
        val file_name: String,
        val file_type: String,
        val title: String
    ):Serializable{

    }
}
