/*
 * Issues two network calls through RequestInterface, each building its URL by appending a path to
 * domain. Each call subscribes on the io scheduler and observes on the Android main thread. Each
 * method replaces mCompositeDisposable with a new one, so this object no longer holds
 * subscriptions added earlier.
 */
package com.obvidor.nimbus.Util

import android.content.Context
import com.obvidor.nimbus.EditProfile.EditProfileRequestModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class WebServices {
    var context: Context? = null
    internal var globalclass: Global? = null
    private var mCompositeDisposable: CompositeDisposable? = null
    /**
     * Ends in a slash, so endpoint paths are appended without a leading one.
     */
    var domain = "http://api.example/nimbus/ws/"

    fun editProfile() {
        mCompositeDisposable = CompositeDisposable()
        val requestInterface = RequestInterface.create()
        // The request body is built from fixed values, not from parameters.
        val user = EditProfileRequestModel("4", "Alex", "user@mail.example", "1", "", "", "")
        mCompositeDisposable!!.add(requestInterface.editProfile(domain + "edit-profile", user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                {
                },
                {

                }))
    }

    fun questionaries() {
        mCompositeDisposable = CompositeDisposable()
        val requestInterface = RequestInterface.create()

        // The query always asks for session_id 3.
        mCompositeDisposable!!.add(requestInterface.getQuestionaries(domain + "question-set?session_id=3")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        {
                        },
                        {

                        }))
    }
}
