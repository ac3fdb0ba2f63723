/*
 * Declares the backend calls as a Retrofit interface in which every method takes its address
 * through @Url, so the base address set in create() only matters if a relative address is passed.
 * create() builds a new Retrofit on each call. Gson turns request models into JSON bodies and
 * replies into response models, and the RxJava 2 adapter returns each call as an Observable.
 * Nothing is sent until an Observable is subscribed, as the tests do with blockingFirst().
 */
package com.obvidor.nimbus.Util

import com.obvidor.nimbus.EditProfile.EditProfileRequestModel
import com.obvidor.nimbus.EditProfile.EditProfileResponseModel
import com.obvidor.nimbus.Feedback.Model.FeedbackQuesRequestModel
import com.obvidor.nimbus.Feedback.Model.FeedbackQuesResponseModel
import com.obvidor.nimbus.Feedback.Model.PostFeedbackRequestModel
import com.obvidor.nimbus.Feedback.Model.PostFeedbackResponseModel
import com.obvidor.nimbus.ForgotPassword.Model.ForgotPasswordRequestModel
import com.obvidor.nimbus.ForgotPassword.Model.ForgotPasswordResponseModel
import com.obvidor.nimbus.Login.Model.LoginRequestModel
import com.obvidor.nimbus.Login.Model.LoginResponseModel
import com.obvidor.nimbus.Questionaries.QuestionSetResponseModel
import com.obvidor.nimbus.Register.Model.DepartmentTypeResponseModel
import com.obvidor.nimbus.Register.Model.RegisterRequestModel
import com.obvidor.nimbus.Register.Model.RegisterResponseModel
import com.obvidor.nimbus.TutorialCode.Model.CodeRequestModel
import com.obvidor.nimbus.TutorialCode.Model.CodeResponseModel
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The backend's calls. Each caller passes the whole address (Global.DOMAIN plus the endpoint);
 * request bodies go as JSON.
 */
interface RequestInterface {

    /**
     * Each subscription sends its own request; an HTTP error status reaches the subscriber as an
     * error instead of as a LoginResponseModel.
     */
    @POST
    fun loginUser(@Url url: String, @Body body: LoginRequestModel): Observable<LoginResponseModel>

    /**
     * GET calls carry any query inside the address itself, as in question-set?session_id=1.
     */
    @GET
    fun getDepartmentType(@Url url: String): Observable<DepartmentTypeResponseModel>

    @POST
    fun registerUser(@Url url: String, @Body body: RegisterRequestModel): Observable<RegisterResponseModel>

    @POST
    fun forgotPassword(@Url url: String, @Body body: ForgotPasswordRequestModel): Observable<ForgotPasswordResponseModel>

    @POST
    fun editProfile(@Url url: String, @Body body: EditProfileRequestModel): Observable<EditProfileResponseModel>

    @POST
    fun sendTutorialCode(@Url url: String, @Body body: CodeRequestModel): Observable<CodeResponseModel>

    @GET
    fun getQuestionaries(@Url url: String): Observable<QuestionSetResponseModel>

    @POST
    fun feedbackQuestions(@Url url: String, @Body body: FeedbackQuesRequestModel): Observable<FeedbackQuesResponseModel>

    @POST
    fun postFeedback(@Url url: String, @Body body: PostFeedbackRequestModel): Observable<PostFeedbackResponseModel>

    companion object {
        // Global.DOMAIN must end in "/" or Retrofit.Builder.baseUrl throws. It is read again on
        // every create() call.
        fun create(): RequestInterface {
            return Retrofit.Builder()
                    .baseUrl(Global.DOMAIN)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(RequestInterface::class.java)
        }
    }
}
