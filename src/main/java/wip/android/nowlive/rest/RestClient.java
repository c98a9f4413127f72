/*
 * Declares the HTTP interface for the Nowlive API and builds one shared implementation of it with
 * Retrofit. Each method is asynchronous: Retrofit fills the path, query and form values from the
 * annotations, then passes the parsed response, or the failure, to the callback. Most calls put
 * the access token in the query string and report through RestCallback, so their failures arrive
 * as parsed RestError messages.
 */
package wip.android.nowlive.rest;

import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import wip.android.nowlive.rest.model.CardListResponse;
import wip.android.nowlive.rest.model.EventsResponse;
import wip.android.nowlive.rest.model.GalleryResponse;
import wip.android.nowlive.rest.model.LoginResponse;
import wip.android.nowlive.rest.model.SettingsResponse;
import wip.android.nowlive.rest.model.SingleEventResponse;
import wip.android.nowlive.rest.model.SocialResponse;
import wip.android.nowlive.rest.model.UserResponse;
import wip.android.nowlive.rest.model.VoucherResponse;
import wip.android.nowlive.util.NowLiveConstants;

@SuppressWarnings("TypeMayBeWeakened")
public class RestClient {
    private static ApiService sApiService;

    public interface ApiService {

        /**
         * Credentials go as form fields in the POST body; this call takes no access token.
         */
        @FormUrlEncoded
        @POST("/users/login")
        void login(@Field("email") String email,
                   @Field("password") String password,
                   RestCallback<LoginResponse> callback);

        /**
         * Same form encoding as login, with the user's first and last name added; it returns the
         * same LoginResponse type.
         */
        @FormUrlEncoded
        @POST("/users/signup")
        void signup(@Field("email") String email,
                    @Field("password") String password,
                    @Field("firstName") String firstName,
                    @Field("lastName") String lastName,
                    RestCallback<LoginResponse> callback);

        /**
         * userId fills the {id} path segment, and the token is appended as the access_token query
         * parameter.
         */
        @GET("/users/{id}")
        void getUserInfo(@Path("id") String userId,
                         @Query("access_token") String accessToken,
                         RestCallback<UserResponse> callback);

        /**
         * The only endpoint with a plain Callback, so its failures skip RestCallback's error
         * parsing and the logout on an invalid token.
         */
        @GET("/settings")
        void getSettings(Callback<SettingsResponse> callback);

        @GET("/users/{id}/card/list")
        void cardList(@Path("id") String userId,
                      @Query("access_token") String accessToken,
                      RestCallback<CardListResponse> callback);

        /**
         * Each map entry becomes a form field in the body, while the token stays in the query
         * string; the body is parsed untyped as Object.
         */
        @FormUrlEncoded
        @POST("/users/{id}/card/add")
        void addCard(@Path("id") String userId,
                     @Query("access_token") String accessToken,
                     @FieldMap Map<String, String> params,
                     RestCallback<Object> callback);

        /**
         * Two path segments are filled from separate arguments, matched by name rather than by
         * their order in the signature.
         */
        @DELETE("/users/{id}/card/{card_id}")
        void deleteCard(@Path("id") String userId,
                        @Query("access_token") String accessToken,
                        @Path("card_id") String cardId,
                        RestCallback<Object> callback);

        /**
         * The callback is raw, so the response body type is left unspecified.
         */
        @FormUrlEncoded
        @POST("/users/resetPassword")
        void resetPassword(@Field("email") String email,
                           RestCallback callback);

        /**
         * The voucher code travels in the form body and the token in the query string, even on
         * this POST.
         */
        @FormUrlEncoded
        @POST("/events/{id}/verifyCode")
        void verifyCode(@Path("id") String eventId,
                        @Field("code") String code,
                        @Query("access_token") String accessToken,
                        RestCallback<VoucherResponse> callback);

        /**
         * Purchase details come in the map as form fields, and the reply is the updated single
         * event.
         */
        @FormUrlEncoded
        @POST("/events/{id}/buy")
        void buyEvent(@Path("id") String eventId,
                      @Query("access_token") String accessToken,
                      @FieldMap Map<String, String> params,
                      RestCallback<SingleEventResponse> callback);

        /**
         * Needs only the token; the list is not scoped to a user or an event id.
         */
        @GET("/events/list")
        void eventsList(@Query("access_token") String accessToken,
                        RestCallback<EventsResponse> callback);

        @GET("/events/{id}")
        void getEventDetails(@Path("id") String eventId,
                             @Query("access_token") String accessToken,
                             RestCallback<SingleEventResponse> callback);

        /**
         * Gallery and social lists share this pattern: event id in the path, token in the query.
         */
        @GET("/events/{id}/gallery/list")
        void galleryList(@Path("id") String eventId,
                         @Query("access_token") String accessToken,
                         RestCallback<GalleryResponse> callback);

        @GET("/events/{id}/social/list")
        void socialList(@Path("id") String eventId,
                        @Query("access_token") String accessToken,
                        RestCallback<SocialResponse> callback);

        /**
         * updatePassword and updateUserAccount send a field map the same way and differ only in
         * path.
         */
        @FormUrlEncoded
        @POST("/users/{id}/updatePassword")
        void updatePassword(@Path("id") String userId,
                            @Query("access_token") String accessToken,
                            @FieldMap Map<String, String> params,
                            RestCallback<UserResponse> callback);

        @FormUrlEncoded
        @POST("/users/{id}")
        void updateUserAccount(@Path("id") String userId,
                               @Query("access_token") String accessToken,
                               @FieldMap Map<String, String> params,
                               RestCallback<UserResponse> callback);
    }

    /**
     * Builds the service on the first call and returns that same instance afterwards, so the
     * endpoint URL is read only once.
     */
    public static ApiService getApiService() {
        if (sApiService == null) {
            sApiService = buildRestAdapter().create(ApiService.class);
        }
        return sApiService;
    }

    /**
     * Only the endpoint is set; all other adapter settings stay at Retrofit's defaults.
     */
    private static RestAdapter buildRestAdapter() {
        return new RestAdapter.Builder()
                .setEndpoint(NowLiveConstants.getNowliveUrl())
                .build();
    }
}
