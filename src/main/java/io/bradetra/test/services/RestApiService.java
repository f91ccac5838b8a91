/*
 * Declares the server endpoints as Retrofit POST methods, each taking a ready-made request body
 * and returning the raw response body, so RestApiManager does all JSON encoding and decoding
 * itself.
 */
package io.bradetra.test.services;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RestApiService {

    /**
     * Paths are relative to the base URL set in RestApiManager and must match the names in its
     * getMethodName, which puts them into error reports; reportError itself has no entry there.
     */
    @POST("bradeTra/mobile/reportError")
    Call<ResponseBody> reportError(@Body RequestBody body);

    @POST("bradeTra/mobile/login")
    Call<ResponseBody> login(@Body RequestBody body);

    @POST("bradeTra/mobile/scoringRules")
    Call<ResponseBody> scoringRules(@Body RequestBody body);

    @POST("bradeTra/mobile/vehicle")
    Call<ResponseBody> vehicle(@Body RequestBody body);

    @POST("bradeTra/mobile/mainScreen")
    Call<ResponseBody> mainScreen(@Body RequestBody body);

    @POST("bradeTra/mobile/isCoDriver")
    Call<ResponseBody> isCoDriver(@Body RequestBody body);

    @POST("bradeTra/mobile/showInfractions")
    Call<ResponseBody> showInfractions(@Body RequestBody body);

    @POST("bradeTra/mobile/leaderboard")
    Call<ResponseBody> leaderboard(@Body RequestBody body);

    @POST("bradeTra/mobile/createEvent")
    Call<ResponseBody> createEvent(@Body RequestBody body);

    @POST("bradeTra/mobile/getMonths")
    Call<ResponseBody> getMonths(@Body RequestBody body);

    @POST("bradeTra/mobile/trackLog")
    Call<ResponseBody> trackLog(@Body RequestBody body);

    @POST("bradeTra/mobile/updateScore")
    Call<ResponseBody> updateScore(@Body RequestBody body);

    @POST("bradeTra/mobile/addPackages")
    Call<ResponseBody> addPackages(@Body RequestBody body);

    @POST("bradeTra/mobile/reportGoodDriving")
    Call<ResponseBody> reportGoodDriving(@Body RequestBody body);

    @POST("bradeTra/mobile/reportPing")
    Call<ResponseBody> reportPing(@Body RequestBody body);
}
