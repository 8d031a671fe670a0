/*
 * Declares the two Retrofit multipart endpoints. Each one sends the key in the X-API-KEY header,
 * the version as a query parameter and the file as one part whose form name the caller set when
 * building it.
 */
package io.ellarix.gradle.http

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface CloudInjectWebService {

    @Multipart
    @POST("/mapping/file")
    fun sendMapping(
        @Header("X-API-KEY") apiKey: String,
        @Query("version") version: String,
        @Part mappingFile: MultipartBody.Part
    ): Call<ResponseBody>

    @Multipart
    @POST("/mapping/index")
    fun sendIndex(
        @Header("X-API-KEY") apiKey: String,
        @Query("version") version: String,
        @Part indexFile: MultipartBody.Part
    ): Call<ResponseBody>
}
