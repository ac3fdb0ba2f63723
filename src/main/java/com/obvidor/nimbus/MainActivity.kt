/*
 * Shows the main layout and keeps the CodeResponseModel passed in the starting intent under the
 * "sessions" extra.
 */
package com.obvidor.nimbus

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.obvidor.nimbus.TutorialCode.Model.CodeResponseModel

class MainActivity : AppCompatActivity() {


    var codeResponseModel: CodeResponseModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The cast throws if the extra is missing or of another type, so the activity must be
        // started with it set.
        codeResponseModel = intent.getSerializableExtra("sessions") as CodeResponseModel

    }
}
