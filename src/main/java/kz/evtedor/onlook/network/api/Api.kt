/*
 * Declares the Retrofit endpoints for accounts, devices, parties, places, trails and client
 * settings. Every path starts with a {udid} segment, filled from the first argument. Each call
 * yields an RxJava Single of ResponseWrapper, whose type argument is the payload, or Unit where
 * none is read. Retrofit resolves these relative paths against the base URL its builder was given.
 * It serializes @Body objects with its configured converter and appends @QueryMap entries as query
 * parameters.
 */
package kz.evtedor.onlook.network.api

import io.reactivex.Single
import kz.evtedor.onlook.common.models.AuthToken
import kz.evtedor.onlook.common.models.CheckSubscribe
import kz.evtedor.onlook.common.models.ClientConfiguration
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateAlert
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.GeoCodeItem
import kz.evtedor.onlook.common.models.Inviter
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.PlaceCreateItem
import kz.evtedor.onlook.common.models.PlaceIdItem
import kz.evtedor.onlook.common.models.PlaceNotificationItem
import kz.evtedor.onlook.common.models.PlaceUpdateItem
import kz.evtedor.onlook.common.models.PlaceUpdateNotificationItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.SubscriptionStatus
import kz.evtedor.onlook.common.models.TokenParams
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.common.models.UpdateParty
import kz.evtedor.onlook.common.models.VersionStatus
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface Api {
    /**
     * Login is sent as PUT to its own path, while account creation is a POST to the account path;
     * neither returns a payload.
     */
    @PUT("{udid}/login")
    fun login(@Path("udid") udid: String, @Body params: Login): Single<ResponseWrapper<Unit>>

    /**
     * patchAccount and editAccount build identical PATCH requests to the account path, so either
     * performs the same partial account update.
     */
    @PATCH("{udid}/account")
    fun patchAccount(@Path("udid") udid: String, @Body params: PatchAccount): Single<ResponseWrapper<Unit>>

    /**
     * Returns an AuthToken inside the wrapper, built from the TokenParams body; it is the only
     * call here whose payload is a token.
     */
    @POST("{udid}/token")
    fun createToken(@Path("udid") udid: String,
                    @Body params: TokenParams): Single<ResponseWrapper<AuthToken>>

    /**
     * Logout sends no body; the DELETE carries only the udid in its path.
     */
    @DELETE("{udid}/logout")
    fun logout(@Path("udid") udid: String): Single<ResponseWrapper<Unit>>

    @POST("{udid}/account")
    fun createAccount(@Path("udid") udid: String, @Body createAccount: CreateAccount): Single<ResponseWrapper<Unit>>

    @PATCH("{udid}/account")
    fun editAccount(@Path("udid") udid: String, @Body params: PatchAccount): Single<ResponseWrapper<Unit>>

    /**
     * Targets account/purge, a path separate from the plain account resource used by the GET, POST
     * and PATCH calls.
     */
    @DELETE("{udid}/account/purge")
    fun deleteAccount(@Path("udid") udid: String): Single<ResponseWrapper<Unit>>

    @GET("{udid}/account")
    fun getAccount(@Path("udid") udid: String): Single<ResponseWrapper<Profile>>

    @GET("{udid}/account/device")
    fun getAccountDevice(@Path("udid") udid: String): Single<ResponseWrapper<List<Device>>>

    /**
     * Detaching a device is a PATCH to device/{deviceId}/detach, not a DELETE, even though the
     * method is named deleteDevice.
     */
    @PATCH("{udid}/device/{deviceId}/detach")
    fun deleteDevice(@Path("udid") udid: String, @Path("deviceId") deviceId: String): Single<ResponseWrapper<Unit>>

    @GET("{udid}/party")
    fun getPartyList(@Path("udid") udid: String): Single<ResponseWrapper<List<Party>>>

    @GET("{udid}/party/{partyId}")
    fun getParty(@Path("udid") udid: String, @Path("partyId") partyId: String): Single<ResponseWrapper<Party>>

    /**
     * Resolves an invite code to an Inviter with GET; joining is a separate POST to party/join
     * with a JoinParty body.
     */
    @GET("{udid}/party/invite/{code}")
    fun inviteToParty(@Path("udid") udid: String, @Path("code") code: String): Single<ResponseWrapper<Inviter>>

    @POST("{udid}/party/join")
    fun joinToParty(@Path("udid") udid: String, @Body params: JoinParty): Single<ResponseWrapper<Unit>>

    /**
     * leaveParty and deleteMember differ only by the trailing kick segment.
     */
    @DELETE("{udid}/party/{partyId}/member/{memberId}")
    fun leaveParty(@Path("udid") udid: String, @Path("partyId") partyId: String, @Path("memberId") memberId: String): Single<ResponseWrapper<Unit>>

    @DELETE("{udid}/party/{partyId}/member/{memberId}/kick")
    fun deleteMember(@Path("udid") udid: String,
                     @Path("partyId") partyId: String, @Path("memberId") memberId: String): Single<ResponseWrapper<Unit>>

    /**
     * Produces exactly the same request as deleteMember, same method and same path template.
     */
    @DELETE("{udid}/party/{partyId}/member/{memberId}/kick")
    fun kickPartyMemberById(@Path("udid") udid: String,
                            @Path("partyId") partyId: String,
                            @Path("memberId") memberId: String): Single<ResponseWrapper<Unit>>

    /**
     * createParty returns the created Party, while updateParty and deleteParty return no payload.
     */
    @POST("{udid}/party")
    fun createParty(@Path("udid") udid: String, @Body params: CreateParty): Single<ResponseWrapper<Party>>

    @PATCH("{udid}/party/{partyId}")
    fun updateParty(@Path("udid") udid: String, @Path("partyId") partyId: String, @Body params: UpdateParty): Single<ResponseWrapper<Unit>>

    @DELETE("{udid}/party/{partyId}")
    fun deleteParty(@Path("udid") udid: String, @Path("partyId") partyId: String): Single<ResponseWrapper<Unit>>

    /**
     * The body is a JSON array of Coordinate objects; a POST whose path ends in device/data is
     * what isCoordsRequest in RequestHelper detects.
     */
    @POST("{udid}/device/data")
    fun sendCoordinates(@Path("udid") udid: String, @Body params: List<Coordinate>): Single<ResponseWrapper<Unit>>

    @GET("{udid}/party/{partyId}/place")
    fun getPlaces(@Path("udid") udid: String,
                  @Path("partyId") partyId: String): Single<ResponseWrapper<List<PlaceItem>>>

    @PATCH("{udid}/party/{partyId}/place/{placeId}")
    fun updatePlace(@Path("udid") udid: String,
                    @Path("partyId") partyId: String,
                    @Path("placeId") placeId: String,
                    @Body body: PlaceUpdateItem): Single<ResponseWrapper<Unit>>

    @DELETE("{udid}/party/{partyId}/place/{placeId}")
    fun deletePlace(@Path("udid") udid: String,
                    @Path("partyId") partyId: String,
                    @Path("placeId") placeId: String): Single<ResponseWrapper<Unit>>

    /**
     * Returns only a PlaceIdItem; full PlaceItem objects come from getPlaces for the same party.
     */
    @POST("{udid}/party/{partyId}/place")
    fun createPlace(@Path("udid") udid: String,
                    @Path("partyId") partyId: String,
                    @Body params: PlaceCreateItem): Single<ResponseWrapper<PlaceIdItem>>

    /**
     * Values in this HashMap<String, Any> are turned into strings by Retrofit when appended as
     * query parameters, whereas getDailyInformation on the trails/daily path accepts only String
     * values.
     */
    @GET("{udid}/party/{partyId}/member/{memberId}/device/{deviceId}/trails")
    fun getTrailsInformation(@Path("udid") udid: String,
                             @Path("partyId") partyId: String,
                             @Path("memberId") memberId: String,
                             @Path("deviceId") deviceId: String,
                             @QueryMap params: HashMap<String, Any>): Single<ResponseWrapper<List<Trails>>>

    /**
     * Sends a JSON array rather than an object. A PATCH whose last segment is notification is what
     * isPlaceUpdateRequest matches, and getParamsFromRequestBodyList reads such array bodies into
     * one map per element.
     */
    @PATCH("{udid}/party/{partyId}/place/{placeId}/notification")
    fun updatePlaceNotification(@Path("udid") udid: String,
                                @Path("partyId") partyId: String,
                                @Path("placeId") placeId: String,
                                @Body body: List<PlaceUpdateNotificationItem>): Single<ResponseWrapper<Unit>>

    @GET("{udid}/party/{partyId}/place/{placeId}/notification")
    fun getPlaceNotification(@Path("udid") udid: String,
                             @Path("partyId") partyId: String,
                             @Path("placeId") placeId: String): Single<ResponseWrapper<List<PlaceNotificationItem>>>

    @GET("{udid}/party/{partyId}/member/{memberId}/device/{deviceId}/trails/daily")
    fun getDailyInformation(@Path("udid") udid: String,
                            @Path("partyId") partyId: String,
                            @Path("memberId") memberId: String,
                            @Path("deviceId") deviceId: String,
                            @QueryMap params: HashMap<String, String>): Single<ResponseWrapper<List<Trails>>>

    /**
     * Geocoding takes all of its inputs through query parameters; the path holds only the udid.
     */
    @GET("{udid}/geocode")
    fun getGeoCode(@Path("udid") udid: String, @QueryMap params: HashMap<String, String>): Single<ResponseWrapper<GeoCodeItem>>

    @GET("{udid}/subscriptionStatus")
    fun getSubscriptionStatus(@Path("udid") udid: String): Single<ResponseWrapper<SubscriptionStatus>>

    /**
     * clientConfiguration and clientVersion are both GETs whose query maps are free-form String
     * pairs.
     */
    @GET("{udid}/clientConfiguration")
    fun getClientConfiguration(@Path("udid") udid: String, @QueryMap params: HashMap<String, String>): Single<ResponseWrapper<ClientConfiguration>>

    @GET("{udid}/clientVersion")
    fun getClientVersionStatus(@Path("udid") udid: String, @QueryMap params: HashMap<String, String>): Single<ResponseWrapper<VersionStatus>>

    /**
     * Unlike the other HashMap parameters, this map is sent as the JSON body of a PUT, not as
     * query parameters.
     */
    @PUT("{udid}/androidCheckSubscribe")
    fun checkSubscribe(@Path("udid") udid: String, @Body params: HashMap<String, String>): Single<ResponseWrapper<CheckSubscribe>>

    /**
     * Creates an alert scoped to one party; the call yields no payload.
     */
    @POST("{udid}/party/{partyId}/alert")
    fun createAlert(@Path("udid") udid: String, @Path("partyId") partyId: String,
                    @Body params: CreateAlert): Single<ResponseWrapper<Unit>>

}
