/*
 * Shows a list of tutorial sessions and turns a tap on a row into a confirmation dialog. Each row
 * has its name, a formatted duration and an icon picked from the session's strSubmitted value.
 * onCreateViewHolder builds the row holders and a ConnectionDetector, which onBindViewHolder hands
 * to every bind call. bind reads saved timing and progress from SharedPreferences, writes a
 * readable duration into the session object and sets the row's click listener. When the user
 * proceeds with a startable session while online, getQuestionaries fetches its question set off
 * the main thread and opens QuestionariesActivity with the session, questions and saved progress
 * as extras; every such request goes into one CompositeDisposable that the adapter shares with all
 * its holders.
 */
package com.obvidor.nimbus.Home.Adapter

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvidor.nimbus.Questionaries.QuestionariesActivity
import com.obvidor.nimbus.R
import com.obvidor.nimbus.TutorialCode.Model.CodeResponseModel.SessionArray
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.ConnectionDetector
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface
import com.obvidor.nimbus.Util.SharedPreferencesManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

/**
 * Binds rows by index straight from arrListSessions, and bind writes each row's strMinutes back
 * into the list element. lnrMain is used only as the anchor for snackbars, and strTutorialId is
 * passed through unchanged to the next screen.
 */
class SessionDataAdapter(
    private val arrListSessions: ArrayList<SessionArray>,
    private var lnrMain: LinearLayout,
    private var strTutorialId: String
) : RecyclerView.Adapter<SessionDataAdapter.ViewHolder>() {
    /**
     * Stays null until the first holder is created; after that, each new holder replaces it with a
     * detector built from the parent's context.
     */
    private var cd: ConnectionDetector? = null
    /**
     * Holds the rows' question-set requests, so that the screen can drop them when it goes.
     */
    val mCompositeDisposable = CompositeDisposable()
    /**
     * The !! relies on onCreateViewHolder having run before any bind, which RecyclerView ensures
     * because a holder must exist before it can be bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(arrListSessions, position, lnrMain, strTutorialId, cd!!)
    }

    override fun getItemCount(): Int {
        // An empty list gives no rows, so no holder is created and cd stays null without ever
        // being read.
        return arrListSessions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.lv_items_session, parent, false)
        cd = ConnectionDetector(parent.context)
        // The holder uses parent.context to build dialogs, read resources and start
        // QuestionariesActivity, and it gets the adapter's shared container so its requests are
        // held with all the others.
        return ViewHolder(itemView,parent.context,mCompositeDisposable)
    }

    /**
     * Holds one row view. bind fills it and sets the tap behaviour, and getQuestionaries runs the
     * fetch that a confirmed tap starts.
     */
    class ViewHolder(itemView: View,val activity: Context,private val mCompositeDisposable: CompositeDisposable) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned only in showProgress; getQuestionaries calls showProgress before subscribing,
         * so dismissProgress always finds it set.
         */
        private lateinit var progressDialog:ProgressDialog

        fun bind(arrListSessions: ArrayList<SessionArray>, position: Int,lnrMain:LinearLayout,strTutorialId:String,cd:ConnectionDetector) {
            // The time text set here is replaced further down by the formatted duration from
            // strMinutes.
            itemView.findViewById<TextView>(R.id.txtSessionName).text= Global.checkIfNull(arrListSessions.get(position).session_name)
            itemView.findViewById<TextView>(R.id.txtTime).text=Global.checkIfNull(arrListSessions.get(position).session_timing)
            itemView.findViewById<TextView>(R.id.txtSessionName).typeface=AppController.getInstance().getBoldFont()
            itemView.findViewById<TextView>(R.id.txtTime).typeface=AppController.getInstance().getNormalFont()
            // Holders are reused, so every branch sets the icon, its tint and the enabled state
            // again. Every branch enables relMainHolder, which means every row takes taps; the
            // click handler, not the enabled flag, decides what a tap does. "0" shows a tick in
            // tick_color, "1" shows an open lock, and any other value shows a closed lock.
            if(arrListSessions.get(position).strSubmitted=="0"){
                itemView.findViewById<ImageView>(R.id.imgLock).setImageResource(R.drawable.ic_tick)
                itemView.findViewById<ImageView>(R.id.imgLock).setColorFilter(activity.resources.getColor(R.color.tick_color))
                itemView.findViewById<RelativeLayout>(R.id.relMainHolder).isEnabled=true
            }else if(arrListSessions.get(position).strSubmitted=="1"){
                itemView.findViewById<ImageView>(R.id.imgLock).setImageResource(R.drawable.ic_unlocked)
                itemView.findViewById<ImageView>(R.id.imgLock).setColorFilter(activity.resources.getColor(R.color.black))
                itemView.findViewById<RelativeLayout>(R.id.relMainHolder).isEnabled=true
            }else{
                itemView.findViewById<ImageView>(R.id.imgLock).setImageResource(R.drawable.ic_locked)
                itemView.findViewById<ImageView>(R.id.imgLock).setColorFilter(activity.resources.getColor(R.color.black))
                itemView.findViewById<RelativeLayout>(R.id.relMainHolder).isEnabled=true
                // The first session is always shown as unlocked
                if(position==0){
                    itemView.findViewById<ImageView>(R.id.imgLock).setImageResource(R.drawable.ic_unlocked)
                    itemView.findViewById<ImageView>(R.id.imgLock).setColorFilter(activity.resources.getColor(R.color.black))
                    itemView.findViewById<RelativeLayout>(R.id.relMainHolder).isEnabled=true
                }
            }
            // Any stored timing other than "" or "1" overrides the session's own timing for the
            // countdown. For example, a stored "00:20:00" wins, while a stored "1" falls back to
            // session_timing.
            val strSavedSessionTiming=SharedPreferencesManager.getString(activity,Constants.PREFS_SESSION_TIMING,"")
            var strTimeStamp=""
            // A saved timing replaces the session's own timing unless it is empty or "1"
            if(SharedPreferencesManager.getString(activity,Constants.PREFS_SESSION_TIMING,"")!="1" && SharedPreferencesManager.getString(activity,Constants.PREFS_SESSION_TIMING,"")!=""){
                strTimeStamp=strSavedSessionTiming
            }else{
                strTimeStamp=arrListSessions.get(position).session_timing
            }
            // The value must have at least three numeric parts separated by colons, or the index
            // or parseInt throws during bind. Example: "01:30:15" gives 1*3600 + 30*60 + 15 = 5415
            // seconds.
            val parts = strTimeStamp.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val duration =
                Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2])

            // The label always uses the session's own timing, so when a saved timing is stored,
            // the label shown and the duration passed on can differ.
            val multiPartTime=arrListSessions.get(position).session_timing.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // These are exact string matches, so only a two-digit "00" or "01" hour field picks
            // the first two branches. Seconds are ignored: "00:45:30" gives "45 minutes".
            if (multiPartTime[0]=="00"){
                if(multiPartTime[1]=="01")
                // Only exactly "01" gets the singular, giving "1 minute". "00:00:30" gives "0
                // minutes", because seconds are dropped.
                arrListSessions.get(position).strMinutes=multiPartTime[1].toInt().toString() + " minute"
                else
                    arrListSessions.get(position).strMinutes=multiPartTime[1].toInt().toString() + " minutes"
            }else if(multiPartTime[0]=="01"){
                // toInt removes leading zeros, so "01:30:00" gives "1 hour 30 minutes".
                arrListSessions.get(position).strMinutes=multiPartTime[0].toInt().toString() +" hour "+multiPartTime[1].toInt().toString() + " minutes"
            }else{
                // "02:05:00" gives "2 hours 5 minutes". Any hour field other than "00" or "01"
                // lands here.
                arrListSessions.get(position).strMinutes=multiPartTime[0].toInt().toString() +" hours "+multiPartTime[1].toInt().toString() + " minutes"

            }
            // strMinutes is kept on the session object, so the start dialog can show it and it
            // travels inside the sessionInfo extra.
            itemView.findViewById<TextView>(R.id.txtTime).text=Global.checkIfNull(arrListSessions.get(position).strMinutes)
            var totalQuestions=""
            // Only the question total falls back to "0". Saved answers and saved questions end up
            // as whatever is stored, including "" when nothing is stored, since both of their
            // branches give the same value.
            if(SharedPreferencesManager.getString(activity,Constants.PREFS_SOLVED_QUES_TOTAL,"")==""){
                totalQuestions="0"
            }else{
                totalQuestions=SharedPreferencesManager.getString(activity,Constants.PREFS_SOLVED_QUES_TOTAL,"")
            }
            var solvedAnswers=""
            if(SharedPreferencesManager.getString(activity,Constants.PREFS_SOLVED_ANS,"")==""){
                solvedAnswers=""
            }else{
                solvedAnswers=SharedPreferencesManager.getString(activity,Constants.PREFS_SOLVED_ANS,"")
            }
            var solvedQuestions=""
            if(SharedPreferencesManager.getString(activity,Constants.PREFS_SOLVED_QUES,"")==""){
                solvedQuestions=""
            }else{
                solvedQuestions=SharedPreferencesManager.getString(activity,Constants.PREFS_SOLVED_QUES,"")
            }
            var lastFlag=""
            // lastFlag is "1" only for the last row and is sent as the "final" extra. With a
            // single session, row 0 is both the first and the last row.
            if(position==arrListSessions.size-1){
                lastFlag="1"
            }else{
                lastFlag="0"
            }
            // The listener holds on to position, duration, lastFlag and the preference values as
            // they were at this bind. A later bind of the same holder sets a new listener.
            itemView.findViewById<RelativeLayout>(R.id.relMainHolder).setOnClickListener(object:View.OnClickListener
            {
                override fun onClick(p0: View?) {
                    // "1" offers to start the session: it shows the title, the total time and a
                    // confirmation subtitle, with Proceed and Cancel buttons.
                    if(arrListSessions.get(position).strSubmitted=="1"){
                        val dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_alert_dialog, null)
                        val builder = AlertDialog.Builder(activity)
                            .setView(dialogView)
                        val mAlertDialog = builder.show()
                        // The dialog cannot be cancelled, so only its buttons close it.
                        mAlertDialog.setCancelable(false)
                        mAlertDialog.setCanceledOnTouchOutside(false)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).text=activity.getString(R.string.total_time_msg)+" " + arrListSessions.get(position).strMinutes
                        mAlertDialog.findViewById<ImageView>(R.id.imgAnchor).visibility= VISIBLE
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).text=activity.resources.getString(R.string.start_session_conf)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).visibility= VISIBLE
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility= VISIBLE
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).typeface= AppController.getInstance().getNormalFont()
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).text=arrListSessions.get(position).session_name
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).typeface= AppController.getInstance().getNormalFont()
                        mAlertDialog.findViewById<Button>(R.id.btnCancel).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<Button>(R.id.btnProceed).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<Button>(R.id.btnProceed).setOnClickListener {
                            // The dialog closes before the connection check, so the offline
                            // snackbar appears with no dialog over it.
                            mAlertDialog.dismiss()
                            if(cd.isConnectingToInternet){
                                // duration is in seconds here; getQuestionaries turns it into
                                // milliseconds only after a successful reply.
                                getQuestionaries(arrListSessions.get(position).session_id,duration.toLong(),lastFlag,totalQuestions,solvedAnswers,solvedQuestions,lnrMain,strTutorialId,arrListSessions.get(position),position)
                            }else{
                                Global.showCustomSnackbar(lnrMain, activity.resources.getString(R.string.noInternet))
                            }
                        }
                        mAlertDialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                            mAlertDialog.dismiss()                        }
                    }else if(arrListSessions.get(position).strSubmitted=="0"){
                        val dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_alert_dialog, null)
                        val builder = AlertDialog.Builder(activity)
                            .setView(dialogView)
                        val mAlertDialog = builder.show()
                        mAlertDialog.setCancelable(false)
                        mAlertDialog.setCanceledOnTouchOutside(false)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).text=activity.getString(R.string.session_already_submitted)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).text=activity.resources.getString(R.string.start_session_conf)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).visibility= VISIBLE
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility= GONE
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).typeface= AppController.getInstance().getNormalFont()
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).text=arrListSessions.get(position).session_name
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).typeface= AppController.getInstance().getNormalFont()
                        mAlertDialog.findViewById<Button>(R.id.btnProceed).visibility= GONE
                        mAlertDialog.findViewById<Button>(R.id.btnCancel).visibility= GONE
                        mAlertDialog.findViewById<Button>(R.id.btnOk).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<Button>(R.id.btnOk).visibility= VISIBLE
                        mAlertDialog.findViewById<Button>(R.id.btnOk).setOnClickListener {
                            mAlertDialog.dismiss()
                        }
                    }else{
                        // Any other value gets the complete-previous-session message with only OK,
                        // unless this is row 0.
                        val dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_alert_dialog, null)
                        val builder = AlertDialog.Builder(activity)
                            .setView(dialogView)
                        val mAlertDialog = builder.show()
                        mAlertDialog.setCancelable(false)
                        mAlertDialog.setCanceledOnTouchOutside(false)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).text=activity.getString(R.string.complete_prev_session)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).text=activity.resources.getString(R.string.start_session_conf)
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).visibility= VISIBLE
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility= GONE
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).typeface= AppController.getInstance().getNormalFont()
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).text=arrListSessions.get(position).session_name
                        mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).typeface= AppController.getInstance().getNormalFont()
                        mAlertDialog.findViewById<Button>(R.id.btnCancel).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<Button>(R.id.btnProceed).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<Button>(R.id.btnProceed).visibility= GONE
                        mAlertDialog.findViewById<Button>(R.id.btnCancel).visibility= GONE
                        mAlertDialog.findViewById<Button>(R.id.btnOk).typeface= AppController.getInstance().getBoldFont()
                        mAlertDialog.findViewById<Button>(R.id.btnOk).visibility= VISIBLE
                        mAlertDialog.findViewById<Button>(R.id.btnOk).setOnClickListener {
                            mAlertDialog.dismiss()
                        }

                        // The first session can always be started: replace the locked dialog with the start dialog
                        if(position==0){
                            // For row 0, the locked dialog is shown and then dismissed right after
                            // the start dialog appears, so in effect the user sees only the start
                            // dialog.
                            val dialogView1 = LayoutInflater.from(activity).inflate(R.layout.custom_alert_dialog, null)
                            val mStartAlertDialog = AlertDialog.Builder(activity)
                                .setView(dialogView1).show()
                            mAlertDialog.dismiss()
                            mStartAlertDialog.setCancelable(false)
                            mStartAlertDialog.setCanceledOnTouchOutside(false)
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).text=activity.getString(R.string.total_time_msg)+" " + arrListSessions.get(position).strMinutes
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).text=activity.resources.getString(R.string.start_session_conf)
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).visibility= VISIBLE
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility= VISIBLE
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).typeface= AppController.getInstance().getNormalFont()
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).typeface= AppController.getInstance().getBoldFont()
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).text=arrListSessions.get(position).session_name
                            mStartAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).typeface= AppController.getInstance().getNormalFont()
                            mStartAlertDialog.findViewById<Button>(R.id.btnCancel).typeface= AppController.getInstance().getBoldFont()
                            mStartAlertDialog.findViewById<Button>(R.id.btnProceed).typeface= AppController.getInstance().getBoldFont()
                            mStartAlertDialog.findViewById<ImageView>(R.id.imgAnchor).visibility= VISIBLE
                            mStartAlertDialog.findViewById<Button>(R.id.btnProceed).setOnClickListener {
                                mStartAlertDialog.dismiss()
                                // This path behaves the same as the "1" Proceed path: it checks
                                // the connection and then fetches with the same arguments.
                                if(cd.isConnectingToInternet){
                                    getQuestionaries(arrListSessions.get(position).session_id,duration.toLong(),lastFlag,totalQuestions,solvedAnswers,solvedQuestions,lnrMain,strTutorialId,arrListSessions.get(position),position)
                                }else{
                                    Global.showCustomSnackbar(lnrMain, activity.resources.getString(R.string.noInternet))
                                }
                            }
                            mStartAlertDialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                                mStartAlertDialog.dismiss()                       }
                        }
                    }
                }

            })
        }

        /**
         * Fetches the question set for session_id and, on success, opens the question screen.
         * strFinal is the last-row flag, strQuestionNo is the stored question total, and
         * session_timing is the duration in seconds.
         */
        fun getQuestionaries(
            session_id: String,
            session_timing:Long,
            strFinal: String,
            strQuestionNo:String,
            strAnswers:String,
            strQuestions:String,
            lnrMain:LinearLayout,
            strTutorialId: String,
            sessionInfo: SessionArray,
            position: Int) {
            // Shown before the request starts. Both the result and the error callbacks dismiss it,
            // so every outcome closes it.
            showProgress()
            // The request goes into the adapter's container, which the screen clears when it goes.
            val requestInterface = RequestInterface.create()
            // subscribeOn(io) runs the request off the main thread, and observeOn(mainThread)
            // delivers the callbacks on the UI thread, where snackbars and startActivity are
            // allowed. session_id is appended directly as the query value.
            mCompositeDisposable.add(
                requestInterface.getQuestionaries(Global.DOMAIN + "question-set?session_id=" + session_id)
                    .observeOn(
                        AndroidSchedulers.mainThread()
                    )
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer { result ->
                        dismissProgress()
                        // 200 opens the questions, 400 reports that no questions were found, and
                        // any other status shows the generic error.
                        if (result.status == 200) {
                            val i = Intent(activity, QuestionariesActivity::class.java)
                            // Seconds become milliseconds as a Long, for example 5415 becomes
                            // 5415000. The value is set before startActivity.
                            Global.SESSIONTIME = session_timing * 1000
                            // Both casts need the objects to implement Serializable; otherwise the
                            // cast throws a ClassCastException inside the result callback.
                            i.putExtra("sessionInfo",sessionInfo as Serializable)
                            i.putExtra("questionsData",result.data as Serializable)
                            i.putExtra("final",strFinal)
                            i.putExtra("session_id",session_id)
                            i.putExtra("total_questions",strQuestionNo)
                            i.putExtra("saved_answers",strAnswers)
                            i.putExtra("saved_questions",strQuestions)
                            i.putExtra("tutorial_id",strTutorialId)
                            // Uses the holder's context, so the new screen starts from the context
                            // the row was created with.
                            activity.startActivity(i)
                        } else if(result.status == 400) {
                            Global.showCustomSnackbar(lnrMain, activity.resources.getString(R.string.no_questions_found))

                        }
                        else{
                            Global.showCustomSnackbar(lnrMain, activity.resources.getString(R.string.error_msg))
                        }


                    }, Consumer { throwable ->
                        dismissProgress()
                        // A thrown error, such as a network or parsing failure, gets the same
                        // generic message as a non-200, non-400 status.
                        Global.showCustomSnackbar(lnrMain, activity.resources.getString(R.string.error_msg))
                    }))
        }

        /**
         * Each call builds a new spinner dialog and replaces the field. It cannot be cancelled, so
         * it stays up until a callback dismisses it.
         */
        private fun showProgress() {
            progressDialog = ProgressDialog(activity)
            progressDialog.max = 100
            progressDialog.setMessage(activity.getString(R.string.loading)) // Setting Message
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER) // Progress Dialog Style Spinner
            progressDialog.getProgress()
            progressDialog.setCancelable(false)
            progressDialog.show() // Display Progress Dialog
        }

        private fun dismissProgress() {
            // Dismisses the dialog most recently created by showProgress.
            progressDialog.dismiss()
        }


    }

}
