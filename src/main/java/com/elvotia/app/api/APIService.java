/*
 * Declares a Retrofit endpoint that posts one file as a multipart upload to "upload", along with
 * company, driver name, trip id and path text parts, and returns a call for a SuccessModel.
 */
package com.elvotia.app.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface APIService {
    @Multipart
    @POST("upload")
    Call<SuccessModel> uploadDocument(@Part("company") RequestBody company,
                                              @Part("driver_name") RequestBody driverName,
                                              @Part("trip_id") RequestBody tripId,
                                              @Part("path") RequestBody path,
                                              @Part MultipartBody.Part file);
}
