/*
 * Binds a nullable list of session media entries to RecyclerView rows, each showing a title and a
 * view action. Tapping the action opens WebViewActivity with the entry's file_name as the URL and
 * its title as the toolbar header. Both fonts come from the shared AppController instance.
 */
package com.obvidor.nimbus.Questionaries.Adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obvidor.nimbus.R
import com.obvidor.nimbus.TutorialCode.Model.CodeResponseModel
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Webview.WebViewActivity

import java.util.ArrayList

/**
 * The adapter keeps the list reference it was given, so that list must be non-null before the
 * RecyclerView asks for a count or binds a row; getItemCount and bind both use !! and throw
 * NullPointerException otherwise.
 */
class SessionMediaPdfAdapter(private val arrListMedia : ArrayList<CodeResponseModel.SessionMediaListModel>?) : RecyclerView.Adapter<SessionMediaPdfAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(arrListMedia , position)
    }

    override fun getItemCount(): Int {
        return arrListMedia!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent's Context is passed to the holder so the click listener can start an Activity
        // from it.
        return ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.lv_items_session_media_pdf, parent, false) , parent.context)
    }

    class ViewHolder (itemView : View , private val activity : Context) : RecyclerView.ViewHolder(itemView){

        fun bind (arrListMedia : ArrayList<CodeResponseModel.SessionMediaListModel>? , position : Int){

            // RecyclerView supplies a position below getItemCount, which reads the size of this
            // same list, so indexing stays in range while the list is not changed behind the
            // adapter.
            val media = arrListMedia!![position]

            itemView.findViewById<TextView>(R.id.txtPdfTitle).text = media.title

            itemView.findViewById<TextView>(R.id.txtViewPdf).typeface = AppController.instance.normalFont
            itemView.findViewById<TextView>(R.id.txtPdfTitle).typeface =  AppController.instance.boldFont

            itemView.findViewById<TextView>(R.id.txtViewPdf).setOnClickListener {

                val intent = Intent(activity , WebViewActivity::class.java)
                // The listener captures the media entry of the current bind, so a recycled row
                // opens the entry it shows now; renaming these keys needs the same change where
                // WebViewActivity reads them.
                intent.putExtra("strUrl" , media.file_name)
                intent.putExtra("toolbarHeader" , media.title)
                activity.startActivity(intent)
            }

        }


    }

}
