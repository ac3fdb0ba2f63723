/*
 * Binds session media entries to RecyclerView rows that each hold a title and an embedded
 * JZVideoPlayerStandard. Only entries whose file_type equals "Video" reveal the player container
 * and load file_name into it. A tap on the title is forwarded to the transparent overlay, whose
 * listener clicks the player's own start and fullscreen buttons, so both taps run the same
 * playback path.
 */
package com.obvidor.nimbus.Questionaries.Adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jzvd.JZVideoPlayerStandard

import com.obvidor.nimbus.R
import com.obvidor.nimbus.TutorialCode.Model.CodeResponseModel
import com.obvidor.nimbus.Util.AppController

import java.util.ArrayList

class SessionMediaVideoAdapter(private val arrListMedia : ArrayList<CodeResponseModel.SessionMediaListModel>?) : RecyclerView.Adapter<SessionMediaVideoAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(arrListMedia , position)
    }

    override fun getItemCount(): Int {
        return arrListMedia!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.lv_items_session_media, parent, false) , parent.context)
    }

    class ViewHolder (itemView : View , private val activity : Context) : RecyclerView.ViewHolder(itemView) {

        fun bind(arrListMedia: ArrayList<CodeResponseModel.SessionMediaListModel>?, position: Int) {

            // RecyclerView supplies a position below getItemCount, which reads this same list, and
            // !! throws if the list is null.
            val media = arrListMedia!![position]

            itemView.findViewById<TextView>(R.id.txtVideoTitle).typeface = AppController.instance.boldFont
            itemView.findViewById<TextView>(R.id.txtVideoTitle).text = media.title

            // The comparison is exact and case-sensitive, so a value such as "video" skips this
            // block and leaves the container's visibility and the player's source untouched.
            if (media.file_type == "Video") {

                itemView.findViewById<RelativeLayout>(R.id.relVideoPlayer).visibility = View.VISIBLE

                itemView.findViewById<JZVideoPlayerStandard>(R.id.videoPlayer).setUp(media.file_name,
                        0, "")
            }

            itemView.findViewById<TextView>(R.id.txtVideoTitle).setOnClickListener {
                // performClick runs the overlay's listener set below, so the title tap reuses
                // those player calls instead of repeating them.
                itemView.findViewById<View>(R.id.viewTransparent).performClick()
            }

            // Starts playback and switches the player to fullscreen
            itemView.findViewById<View>(R.id.viewTransparent).setOnClickListener {

                // The player is looked up by id on every tap, and its start button is clicked
                // before its fullscreen button.
                itemView.findViewById<JZVideoPlayerStandard>(R.id.videoPlayer).startButton.performClick()

                itemView.findViewById<JZVideoPlayerStandard>(R.id.videoPlayer).fullscreenButton.performClick()
            }
        }
    }
}
