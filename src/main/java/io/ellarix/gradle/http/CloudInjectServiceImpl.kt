/*
 * Uploads mapping and index files as multipart POSTs through a Retrofit client built in configure.
 * configure must run first, because it stores the base64 form of the API key, the version from
 * AppInfo and the web service that send calls for each request.
 */
package io.ellarix.gradle.http

import io.ellarix.gradle.internal.AppInfo
import io.ktor.util.encodeBase64
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class CloudInjectServiceImpl : CloudInjectService {

    /**
     * These stay unset until configure runs. Calling sendMapping or sendIndex before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var site: String
    private lateinit var apiKey: String
    private lateinit var version: String
    private lateinit var webService: CloudInjectWebService

    override fun configure(site: String, apiKey: String, identifier: AppInfo) {
        this.site = site
        this.apiKey = apiKey.encodeBase64()
        this.version = identifier.version
        // Retrofit requires the base URL to end with a slash, and because the endpoint paths begin
        // with a slash, they replace any path part of site.
        val retrofit = Retrofit.Builder()
            .baseUrl(site)
            .build()

        webService = retrofit.create(CloudInjectWebService::class.java)
    }

    override fun sendMapping(mappingFile: File) = send("mapping", mappingFile, webService::sendMapping)

    override fun sendIndex(indexFile: File) = send("index", indexFile, webService::sendIndex)

    private fun send(partName: String, file: File, request: (String, String, MultipartBody.Part) -> Call<ResponseBody>) {
        // create RequestBody instance from file
        val requestFile: RequestBody = RequestBody.create(MediaType.get("multipart/form-data"), file)

        // MultipartBody.Part is used to send also the actual file name
        val body: MultipartBody.Part = MultipartBody.Part.createFormData(
            partName, file.name, requestFile
        )

        // finally, execute the request
        val call: Call<ResponseBody> = request(apiKey, version, body)
        // The call runs synchronously on the calling thread, and the status code is only printed,
        // so a failing response does not throw here.
        val response = call.execute()
        System.err.println("send $partName for version '$version': ${response.code()} - site:$site")
    }
}
