/*
 * Declares the app's HTTP API as a Retrofit interface, where each suspend method maps to one route
 * and Retrofit builds the implementation at runtime from the annotations. Every method returns
 * Response<T>, so a non-2xx status does not throw: callers must check isSuccessful, because body()
 * is null on error responses, while network failures still surface as IOException. Every path
 * starts with a slash, so it resolves against the root of the base URL's host and drops any path
 * the base URL has. Nullable query values and nullable multipart parts are left out of the request
 * when null. The interface holds no state and enforces no call order, so any sequencing between
 * routes is up to the callers.
 */
package com.dravelix.app.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    /**
     * Register and login take the same AuthRequest body and return the same AuthResponse type, so
     * changing either data class affects both routes.
     */
    @POST("/api/auth/register")
    suspend fun register(@Body request: AuthRequest): Response<AuthResponse>

    @POST("/api/auth/login")
    suspend fun login(@Body request: AuthRequest): Response<AuthResponse>

    /**
     * With a Response<Unit> return, Retrofit discards any response body, so the outcome can only
     * be read from the status code.
     */
    @POST("/api/auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<Unit>

    @POST("/api/auth/heartbeat")
    suspend fun heartbeat(): Response<Unit>

    @POST("/api/push/token")
    suspend fun registerPushToken(@Body request: PushTokenRequest): Response<Unit>

    /**
     * Takes no body or argument, so which token is cleared can only be decided from request
     * headers.
     */
    @POST("/api/push/token/clear")
    suspend fun clearPushToken(): Response<Unit>

    /**
     * This is the only route here outside the /api prefix. Because of the leading slash it still
     * resolves at the host root, for example host/config, whatever path the base URL has.
     */
    @GET("/config")
    suspend fun getServerConfig(): Response<ServerConfigResponse>

    @GET("/api/time")
    suspend fun getServerTime(): Response<ServerTimeResponse>

    @GET("/api/transport-config/effective")
    suspend fun getTransportConfigEffective(): Response<TransportConfigResponse>

    @GET("/api/turn-credentials")
    suspend fun getTurnCredentials(): Response<List<RemoteIceServer>>

    @GET("/api/languages")
    suspend fun getLanguages(): Response<List<LanguageOption>>

    @GET("/api/countries")
    suspend fun getCountries(): Response<List<CountryOption>>

    /**
     * When link is null the query parameter is left out entirely. A non-null value is
     * percent-encoded, so any '&' or '=' inside it stays part of this one parameter and does not
     * split into new ones.
     */
    @GET("/api/sms-invite-message")
    suspend fun getSmsInviteMessage(@Query("link") link: String? = null): Response<SmsInviteMessageResponse>

    @GET("/api/ai-settings")
    suspend fun getAiSettings(): Response<AiSettingsResponse>

    @PUT("/api/ai-settings")
    suspend fun updateAiSettings(@Body request: AiSettingsUpdateRequest): Response<AiSettingsUpdateResponse>

    @PUT("/api/tts-speed")
    suspend fun setTtsSpeed(@Body request: TtsSpeedRequest): Response<Unit>

    @GET("/api/users")
    suspend fun getUsers(): Response<List<UserProfile>>

    /**
     * The email is always sent. An empty string still produces email= with no value, rather than
     * leaving the parameter out.
     */
    @GET("/api/users/search")
    suspend fun searchUserByEmail(@Query("email") email: String): Response<List<FindFriendCandidate>>

    /**
     * deviceId is optional. With the default null the request is a bare /api/profile.
     */
    @GET("/api/profile")
    suspend fun getProfile(@Query("deviceId") deviceId: String? = null): Response<ProfileResponse>

    @PUT("/api/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<ProfileResponse>

    /**
     * Both paging parameters are optional and converted with toString. For example, limit 50 with
     * a null before gives /api/messages/{peerId}?limit=50, and with both null only the path is
     * sent.
     */
    @GET("/api/messages/{peerId}")
    suspend fun getMessages(
        @Path("peerId") peerId: String,
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null
    ): Response<ConversationPage>

    @GET("/api/invitations/{id}/messages")
    suspend fun getInvitationMessages(@Path("id") invitationId: String): Response<ConversationPage>

    /**
     * The delivered and read markers are body-less POSTs keyed only by peerId and return no data.
     */
    @POST("/api/messages/{peerId}/delivered")
    suspend fun markMessagesDelivered(@Path("peerId") peerId: String): Response<Unit>

    @POST("/api/messages/{peerId}/read")
    suspend fun markMessagesRead(@Path("peerId") peerId: String): Response<Unit>

    /**
     * Text messages go as a JSON body, while image messages use the multipart route below. Both
     * return the stored ChatMessage.
     */
    @POST("/api/messages")
    suspend fun sendMessage(@Body request: SendMessageRequest): Response<ChatMessage>

    @POST("/api/invitations/{id}/messages")
    suspend fun sendInvitationMessage(
        @Path("id") invitationId: String,
        @Body request: SendInvitationMessageRequest
    ): Response<ChatMessage>

    @Multipart
    @POST("/api/messages/image")
    suspend fun sendImageMessage(
        @Part("receiverId") receiverId: RequestBody,
        @Part image: MultipartBody.Part
    ): Response<ChatMessage>

    /**
     * scope is a required query string passed through unchanged. An empty string sends scope=
     * instead of leaving the parameter out.
     */
    @DELETE("/api/messages/{messageId}")
    suspend fun deleteMessage(
        @Path("messageId") messageId: String,
        @Query("scope") scope: String
    ): Response<Unit>

    @GET("/api/call-history/{peerId}")
    suspend fun getCallHistory(@Path("peerId") peerId: String): Response<List<CallHistoryEntry>>

    /**
     * Invitation stats reuse the CallHistoryEntry list type from call history, so both routes
     * parse through the same model.
     */
    @GET("/api/invitations/{id}/stats")
    suspend fun getInvitationStats(@Path("id") invitationId: String): Response<List<CallHistoryEntry>>

    /**
     * startCall creates the session. Every route below except heartbeatCall, getCallRelay,
     * getSignals and the fast routes returns a CallSession, so callers can take the updated state
     * from the response instead of calling getCall again.
     */
    @POST("/api/call")
    suspend fun startCall(@Body request: StartCallRequest): Response<CallSession>

    @GET("/api/call/{id}")
    suspend fun getCall(@Path("id") callId: String): Response<CallSession>

    @POST("/api/call/{id}/accept")
    suspend fun acceptCall(@Path("id") callId: String): Response<CallSession>

    @POST("/api/call/{id}/decline")
    suspend fun declineCall(@Path("id") callId: String): Response<CallSession>

    @POST("/api/call/{id}/cancel")
    suspend fun cancelCall(@Path("id") callId: String): Response<CallSession>

    @POST("/api/call/{id}/end")
    suspend fun endCall(@Path("id") callId: String): Response<CallSession>

    /**
     * This call heartbeat returns Unit, so only the status code tells whether the server accepted
     * it.
     */
    @POST("/api/call/{id}/heartbeat")
    suspend fun heartbeatCall(@Path("id") callId: String): Response<Unit>

    @POST("/api/call/{id}/language")
    suspend fun setCallLanguage(
        @Path("id") callId: String,
        @Body request: CallLanguageRequest
    ): Response<CallSession>

    @POST("/api/call/{id}/translation")
    suspend fun setTranslationEnabled(
        @Path("id") callId: String,
        @Body request: TranslationToggleRequest
    ): Response<CallSession>

    @GET("/api/call/{id}/relay")
    suspend fun getCallRelay(@Path("id") callId: String): Response<CallRelayResponse>

    @POST("/api/call/{id}/protocol")
    suspend fun reportProtocol(
        @Path("id") callId: String,
        @Body request: ProtocolRequest
    ): Response<CallSession>

    /**
     * Sending returns the single stored SignalMessage, while getSignals below returns a list for
     * the same call id.
     */
    @POST("/api/call/{id}/signal")
    suspend fun sendSignal(
        @Path("id") callId: String,
        @Body request: SignalRequest
    ): Response<SignalMessage>

    @GET("/api/call/{id}/signals")
    suspend fun getSignals(@Path("id") callId: String): Response<List<SignalMessage>>

    @POST("/api/call/{id}/ringing")
    suspend fun markCallRinging(@Path("id") callId: String): Response<CallSession>

    /**
     * Of the four fast-translation routes, only start returns a body (InternalFastStartResponse).
     * The text, stop and mode routes return Unit.
     */
    @POST("/api/call/{id}/fast/text")
    suspend fun sendInternalFastText(
        @Path("id") callId: String,
        @Body request: InternalFastTextRequest
    ): Response<Unit>

    @POST("/api/call/{id}/fast/start")
    suspend fun startInternalFastTranslation(@Path("id") callId: String): Response<InternalFastStartResponse>

    @POST("/api/call/{id}/fast/stop")
    suspend fun stopInternalFastTranslation(@Path("id") callId: String): Response<Unit>

    @POST("/api/call/{id}/fast/mode")
    suspend fun setInternalFastMode(
        @Path("id") callId: String,
        @Body request: InternalFastModeRequest
    ): Response<Unit>

    /**
     * GET and PUT use the same TextSharing type, once as the response and once as the request
     * body, so the PUT body is the whole object, not a partial update.
     */
    @GET("/api/internal-calls/text-sharing/{peerId}")
    suspend fun getTextSharing(@Path("peerId") peerId: String): Response<TextSharing>

    @PUT("/api/internal-calls/text-sharing/{peerId}")
    suspend fun saveTextSharing(
        @Path("peerId") peerId: String,
        @Body body: TextSharing
    ): Response<TextSharing>

    /**
     * peerId is nullable but has no default, so every caller must pass it, and null leaves it out
     * of the query. translatedOnly is a String, sent exactly as given when non-null.
     */
    @GET("/api/internal-calls")
    suspend fun getInternalCallRecords(
        @Query("peerId") peerId: String?,
        @Query("translatedOnly") translatedOnly: String? = null
    ): Response<InternalCallRecordsResponse>

    @GET("/api/internal-calls/{callId}/messages")
    suspend fun getInternalCallMessages(
        @Path("callId") callId: String
    ): Response<InternalTranslationMessagesResponse>

    @POST("/api/user-access")
    suspend fun setUserAccess(@Body request: SetUserAccessRequest): Response<UserAccessRecord>

    /**
     * Same path as the next method, without any query parameter.
     */
    @GET("/api/user-access/outgoing")
    suspend fun getOutgoingAccess(): Response<List<FindFriendCandidate>>

    /**
     * Adds includeDisabled to the same path. The default true gives ?includeDisabled=true, and
     * passing false sends includeDisabled=false rather than leaving the parameter out, so the two
     * methods are not interchangeable.
     */
    @GET("/api/user-access/outgoing")
    suspend fun getOutgoingAccessIncludingDisabled(
        @Query("includeDisabled") includeDisabled: Boolean = true
    ): Response<List<FindFriendCandidate>>

    @GET("/api/contact-groups")
    suspend fun getContactGroups(): Response<ContactGroupsResponse>

    @POST("/api/contact-groups")
    suspend fun createContactGroup(@Body request: CreateContactGroupRequest): Response<ContactGroup>

    /**
     * Updates use PATCH here, while reorder and memberships use PUT, so the HTTP method differs
     * between these contact-group routes.
     */
    @PATCH("/api/contact-groups/{id}")
    suspend fun updateContactGroup(
        @Path("id") groupId: String,
        @Body request: UpdateContactGroupRequest
    ): Response<ContactGroup>

    @DELETE("/api/contact-groups/{id}")
    suspend fun deleteContactGroup(@Path("id") groupId: String): Response<Unit>

    /**
     * The literal segment "reorder" sits where {id} appears in the PATCH and DELETE routes, but
     * reorder uses PUT, so the method tells them apart.
     */
    @PUT("/api/contact-groups/reorder")
    suspend fun reorderContactGroups(@Body request: ReorderContactGroupsRequest): Response<Unit>

    /**
     * The second segment here is a contact user id, not a group id, even though it occupies the
     * same position as {id} in the group routes above.
     */
    @PUT("/api/contact-groups/{contactUserId}/memberships")
    suspend fun setContactGroupMemberships(
        @Path("contactUserId") contactUserId: String,
        @Body request: SetContactGroupMembershipsRequest
    ): Response<SetContactGroupMembershipsResponse>

    @POST("/api/contact-groups/cover/generate")
    suspend fun generateContactGroupCover(
        @Body request: GenerateContactGroupCoverRequest
    ): Response<GenerateContactGroupCoverResponse>

    /**
     * The cover is sent as one unnamed MultipartBody.Part. The caller sets the form field name,
     * filename and media type when building it.
     */
    @Multipart
    @POST("/api/contact-groups/cover/upload")
    suspend fun uploadContactGroupCover(
        @Part image: MultipartBody.Part
    ): Response<UploadContactGroupCoverResponse>

    @POST("/api/location-access")
    suspend fun setLocationAccess(@Body request: SetLocationAccessRequest): Response<Unit>

    @POST("/api/locations")
    suspend fun updateMyLocation(@Body request: UpdateLocationRequest): Response<Unit>

    /**
     * This POST has no body and returns Unit, so the caller only learns whether the request was
     * accepted, not any location.
     */
    @POST("/api/locations/{userId}/refresh-request")
    suspend fun requestLocationRefresh(@Path("userId") userId: String): Response<Unit>

    @GET("/api/locations/{userId}")
    suspend fun getUserLocation(@Path("userId") userId: String): Response<UserLocation>

    /**
     * tz is an Int sent as decimal text, for example tz=-300. It is left out when null.
     */
    @GET("/api/locations/{userId}/route-history")
    suspend fun getUserLocationRouteHistory(
        @Path("userId") userId: String,
        @Query("tz") tz: Int? = null
    ): Response<List<GeoAlertRoutePoint>>

    /**
     * Same path as the previous method, with date and localDate added. Each of the three
     * parameters is omitted independently when null, so calling this with all nulls sends the same
     * URL as the previous method with tz null.
     */
    @GET("/api/locations/{userId}/route-history")
    suspend fun getUserLocationRouteHistoryForDate(
        @Path("userId") userId: String,
        @Query("date") date: String? = null,
        @Query("localDate") localDate: String? = null,
        @Query("tz") tz: Int? = null
    ): Response<List<GeoAlertRoutePoint>>

    /**
     * limit and offset are non-null Ints, so both are always sent. For example, limit 20 and
     * offset 40 give ?limit=20&offset=40.
     */
    @GET("/api/locations/{userId}/history-days")
    suspend fun getLocationHistoryDays(
        @Path("userId") userId: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<LocationHistoryDaysResponse>

    @GET("/api/locations/export.csv")
    @Streaming
    suspend fun exportLocationHistory(
        @Query("scope") scope: String? = null
    ): Response<ResponseBody>

    @GET("/api/location-access/status/{peerId}")
    suspend fun getLocationAccessStatus(@Path("peerId") peerId: String): Response<LocationAccessStatus>

    @GET("/api/location-access/contacts")
    suspend fun getLocationAccessContacts(): Response<List<LocationAccessContact>>

    /**
     * This revoke-all POST takes no body or id.
     */
    @POST("/api/location-access/revoke-all")
    suspend fun revokeAllLocationAccess(): Response<Unit>

    @GET("/api/geo-alerts/{targetUserId}")
    suspend fun getGeoAlerts(@Path("targetUserId") targetUserId: String): Response<List<GeoAlert>>

    @POST("/api/geo-alerts")
    suspend fun createGeoAlert(@Body request: CreateGeoAlertRequest): Response<GeoAlert>

    /**
     * Two path parameters. Each is encoded separately into its own segment, and the route returns
     * only the updated radius, not the whole alert.
     */
    @PUT("/api/geo-alerts/{alertId}/radii/{radiusId}")
    suspend fun updateGeoAlertRadius(
        @Path("alertId") alertId: String,
        @Path("radiusId") radiusId: String,
        @Body request: UpdateGeoAlertRadiusRequest
    ): Response<GeoAlertRadius>

    @DELETE("/api/geo-alerts/{id}")
    suspend fun deleteGeoAlert(@Path("id") id: String): Response<Unit>

    @GET("/api/geo-alerts/{alertId}/route-history")
    suspend fun getGeoAlertRouteHistory(@Path("alertId") alertId: String): Response<List<GeoAlertRoutePoint>>

    /**
     * GET and PUT use the same path. The PUT returns GeoAlertToneResponse, so callers get the
     * stored tone back without a second read.
     */
    @GET("/api/geo-alerts/tone/{trackedUserId}")
    suspend fun getGeoAlertTone(@Path("trackedUserId") trackedUserId: String): Response<GeoAlertToneResponse>

    @PUT("/api/geo-alerts/tone/{trackedUserId}")
    suspend fun setGeoAlertTone(
        @Path("trackedUserId") trackedUserId: String,
        @Body request: SetGeoAlertToneRequest
    ): Response<GeoAlertToneResponse>

    /**
     * Query values are encoded with plus-as-space rules, so a leading '+' in a phone number is
     * sent as %2B and not read as a space.
     */
    @GET("/api/sms/conversation")
    suspend fun getSmsConversation(@Query("phone") phone: String): Response<SmsConversationResponse>

    @GET("/api/sms/capability")
    suspend fun getSmsCapability(): Response<SmsCapabilityResponse>

    @GET("/api/billing/entitlements")
    suspend fun getEntitlements(): Response<EntitlementsResponse>

    @GET("/api/plan")
    suspend fun getPlan(): Response<PlanResponse>

    @POST("/api/plan/select")
    suspend fun selectPlan(@Body request: SelectPlanRequest): Response<PlanResponse>

    /**
     * The subscription and top-up checkouts take different request types but return the same
     * StripeCheckoutResponse. getStripeCheckoutSummary then looks up a session by its id.
     */
    @POST("/api/stripe/checkout/subscription")
    suspend fun createStripeSubscriptionCheckout(@Body body: StripePlanRequest): Response<StripeCheckoutResponse>

    @POST("/api/stripe/checkout/topup")
    suspend fun createStripeTopUpCheckout(@Body body: StripeTopUpRequest): Response<StripeCheckoutResponse>

    @GET("/api/stripe/session/{sessionId}")
    suspend fun getStripeCheckoutSummary(@Path("sessionId") sessionId: String): Response<StripeCheckoutSummary>

    @GET("/api/stripe/subscription")
    suspend fun getStripeSubscription(): Response<StripeSubscriptionResponse>

    /**
     * Returns EntitlementResponse (singular), which is a different type from the
     * EntitlementsResponse that getEntitlements returns.
     */
    @POST("/api/billing/verify-purchase")
    suspend fun verifyPurchase(@Body request: VerifyPurchaseRequest): Response<EntitlementResponse>

    @GET("/api/telnyx/my-numbers")
    suspend fun getMyPhoneNumbers(): Response<MyPhoneNumbersResponse>

    /**
     * Purchase, comment and outgoing-number updates under /api/telnyx/my-numbers mostly return
     * MyPhoneNumbersResponse, so the caller gets the refreshed list back. Only the comment routes
     * return TelnyxCommentsResponse.
     */
    @POST("/api/telnyx/my-numbers/purchase")
    suspend fun purchaseNumberForRequest(@Body body: PurchaseForRequestBody): Response<MyPhoneNumbersResponse>

    @POST("/api/telnyx/my-numbers/requests/{requestId}/comments")
    suspend fun postTelnyxRequestComment(
        @Path("requestId") requestId: String,
        @Body body: PostTelnyxCommentRequest
    ): Response<TelnyxCommentsResponse>

    @GET("/api/telnyx/my-numbers/requests/{requestId}/comments")
    suspend fun getTelnyxRequestComments(
        @Path("requestId") requestId: String
    ): Response<TelnyxCommentsResponse>

    @POST("/api/telnyx/my-numbers/outgoing")
    suspend fun setOutgoingPhoneNumber(@Body request: SetOutgoingNumberRequest): Response<MyPhoneNumbersResponse>

    @GET("/api/telnyx/sip-credential")
    suspend fun getSipCredential(): Response<SipCredentialResponse>

    @GET("/api/telnyx/outbound-rate")
    suspend fun getOutboundRate(@Query("destination") destination: String): Response<OutboundRateResponse>

    /**
     * countryCode and types are both required strings sent as given. Any list format inside types
     * is up to the caller.
     */
    @GET("/api/telnyx/number-prices")
    suspend fun getTelnyxNumberPrices(
        @Query("countryCode") countryCode: String,
        @Query("types") types: String
    ): Response<NumberPricesResponse>

    @GET("/api/telnyx/supported-countries")
    suspend fun getTelnyxSupportedCountries(): Response<TelnyxSupportedCountriesResponse>

    /**
     * The Kotlin name countryCode maps to the query key country, not countryCode.
     */
    @GET("/api/telnyx/number-requirements")
    suspend fun getTelnyxNumberRequirements(
        @Query("country") countryCode: String
    ): Response<TelnyxNumberRequirementsResponse>

    /**
     * Both filters are optional and each is left out when null. With neither set, only the path is
     * requested.
     */
    @GET("/api/telnyx/available-numbers")
    suspend fun getAvailableNumbers(
        @Query("areaCode") areaCode: String? = null,
        @Query("requestId") requestId: String? = null
    ): Response<AvailableNumbersResponse>

    @GET("/api/telnyx/pstn-translation/incoming-caller")
    suspend fun getIncomingCaller(): Response<IncomingCallerResponse>

    @POST("/api/telnyx/pstn-translation/prepare-incoming")
    suspend fun preparePstnIncomingTranslation(): Response<PstnIncomingTranslationResponse>

    @GET("/api/telnyx/pstn-translation/calls")
    suspend fun getPstnCallRecords(): Response<PstnCallRecordsResponse>

    @GET("/api/telnyx/pstn-translation/messages")
    suspend fun getPstnTranslationMessages(
        @Query("pstnCallId") pstnCallId: String
    ): Response<PstnTranslationMessagesResponse>

    /**
     * The start, audio-enabled, two-way start, outgoing start, stop and outgoing stop routes all
     * take PstnTranslationStartRequest and return Unit, so one request type serves six routes.
     */
    @POST("/api/telnyx/pstn-translation/start")
    suspend fun startPstnTranslation(@Body request: PstnTranslationStartRequest): Response<Unit>

    @POST("/api/telnyx/pstn-translation/audio-enabled")
    suspend fun markPstnTranslationAudioEnabled(@Body request: PstnTranslationStartRequest): Response<Unit>

    @POST("/api/telnyx/pstn-translation/two-way/start")
    suspend fun startPstnTwoWayTranslation(@Body request: PstnTranslationStartRequest): Response<Unit>

    @POST("/api/telnyx/pstn-translation/outgoing/start")
    suspend fun startPstnOutgoingTranslation(@Body request: PstnTranslationStartRequest): Response<Unit>

    @POST("/api/telnyx/pstn-translation/stop")
    suspend fun stopPstnTranslation(@Body request: PstnTranslationStartRequest): Response<Unit>

    @POST("/api/telnyx/pstn-translation/outgoing/stop")
    suspend fun stopPstnOutgoingTranslation(@Body request: PstnTranslationStartRequest): Response<Unit>

    @POST("/api/telnyx/pstn-translation/prepare")
    suspend fun preparePstnTranslation(@Body request: PstnTranslationPrepareRequest): Response<PstnTranslationPrepareResponse>

    @POST("/api/telnyx/pstn-translation/finalize-call")
    suspend fun finalizePstnTranslationCall(@Body request: PstnTranslationFinalizeRequest): Response<Unit>

    @POST("/api/telnyx/pstn-translation/fast/start")
    suspend fun startPstnFastTranslation(@Body request: PstnFastStartRequest): Response<PstnFastStartResponse>

    @POST("/api/telnyx/pstn-translation/fast/text")
    suspend fun sendPstnFastText(@Body request: PstnFastTextRequest): Response<Unit>

    /**
     * Stopping the fast translation takes PstnFastTextRequest as its body, the same type used for
     * sending text, not the start request type.
     */
    @POST("/api/telnyx/pstn-translation/fast/stop")
    suspend fun stopPstnFastTranslation(@Body request: PstnFastTextRequest): Response<Unit>

    /**
     * Creates a call session. Its id is then used by getPstnCall, endPstnCall and sendPstnDtmf.
     */
    @POST("/api/pstn/calls")
    suspend fun startPstnCall(@Body request: StartPstnCallRequest): Response<PstnCallSession>

    @GET("/api/pstn/calls/{id}")
    suspend fun getPstnCall(@Path("id") id: String): Response<PstnCallSession>

    @POST("/api/pstn/calls/{id}/end")
    suspend fun endPstnCall(@Path("id") id: String): Response<PstnCallSession>

    /**
     * DTMF takes both a path id and a JSON body and returns Unit.
     */
    @POST("/api/pstn/calls/{id}/dtmf")
    suspend fun sendPstnDtmf(@Path("id") id: String, @Body request: PstnDtmfRequest): Response<Unit>

    @POST("/api/sms/send")
    suspend fun sendSms(@Body request: SmsSendRequest): Response<SmsSendResponse>

    @GET("/api/sms/messages")
    suspend fun getSmsMessages(): Response<SmsMessagesResponse>

    /**
     * The language, text, repeat and stop routes need the session id, which startSelfTranslation
     * below returns in its response.
     */
    @POST("/api/self-translation/{id}/languages")
    suspend fun setSelfTranslationLanguages(
        @Path("id") sessionId: String,
        @Body request: SelfTranslationLanguagesRequest
    ): Response<SelfTranslationLanguagesResponse>

    @POST("/api/self-translation/start")
    suspend fun startSelfTranslation(@Body request: SelfTranslationStartRequest): Response<SelfTranslationStartResponse>

    @POST("/api/self-translation/{id}/text")
    suspend fun sendSelfTranslationText(
        @Path("id") sessionId: String,
        @Body request: SelfTranslationTextRequest
    ): Response<Unit>

    @POST("/api/self-translation/{id}/repeat")
    suspend fun repeatSelfTranslation(@Path("id") sessionId: String): Response<Unit>

    @POST("/api/self-translation/{id}/stop")
    suspend fun stopSelfTranslation(@Path("id") sessionId: String): Response<Unit>

    @GET("/api/circles")
    suspend fun getCircles(): Response<List<Circle>>

    /**
     * Same path as getCircles. With the default, it sends includeLeft=true, and passing false
     * sends includeLeft=false explicitly.
     */
    @GET("/api/circles")
    suspend fun getCirclesIncludingLeft(
        @Query("includeLeft") includeLeft: Boolean = true
    ): Response<List<Circle>>

    @POST("/api/circles")
    suspend fun createCircle(@Body request: CreateCircleRequest): Response<Circle>

    @PUT("/api/circles/{id}/active")
    suspend fun setCircleActive(
        @Path("id") circleId: String,
        @Body request: CircleActiveRequest
    ): Response<Circle>

    @DELETE("/api/circles/{id}")
    suspend fun deleteCircle(@Path("id") circleId: String): Response<Unit>

    @GET("/api/circles/{id}/members")
    suspend fun getCircleMembers(@Path("id") circleId: String): Response<List<CircleMember>>

    @POST("/api/circles/{id}/members")
    suspend fun addCircleMembers(
        @Path("id") circleId: String,
        @Body request: AddCircleMembersRequest
    ): Response<List<CircleMember>>

    /**
     * Removing a member returns the CircleMember record, not Unit, so callers receive that
     * member's resulting entry.
     */
    @DELETE("/api/circles/{id}/members/{userId}")
    suspend fun removeCircleMember(
        @Path("id") circleId: String,
        @Path("userId") userId: String
    ): Response<CircleMember>

    @PUT("/api/circles/{id}/share-location")
    suspend fun setCircleShareLocation(
        @Path("id") circleId: String,
        @Body request: CircleShareLocationRequest
    ): Response<CircleMember>

    @Multipart
    @POST("/api/circles/{id}/avatar")
    suspend fun uploadCircleAvatar(
        @Path("id") circleId: String,
        @Part avatar: MultipartBody.Part
    ): Response<Circle>

    /**
     * Leave, leave-permanently, rejoin, accept and reject are all body-less POSTs on the circle
     * id, and each returns the caller's CircleMember.
     */
    @POST("/api/circles/{id}/leave")
    suspend fun leaveCircle(@Path("id") circleId: String): Response<CircleMember>

    @POST("/api/circles/{id}/leave-permanently")
    suspend fun leaveCirclePermanently(@Path("id") circleId: String): Response<CircleMember>

    @POST("/api/circles/{id}/rejoin")
    suspend fun rejoinCircle(@Path("id") circleId: String): Response<CircleMember>

    @GET("/api/circles/invitations")
    suspend fun getCircleInvitations(): Response<List<CircleInvitation>>

    @POST("/api/circles/{id}/accept")
    suspend fun acceptCircleInvitation(@Path("id") circleId: String): Response<CircleMember>

    @POST("/api/circles/{id}/reject")
    suspend fun rejectCircleInvitation(@Path("id") circleId: String): Response<CircleMember>

    @GET("/api/circles/{id}/locations")
    suspend fun getCircleLocations(@Path("id") circleId: String): Response<List<CircleMemberLocation>>

    @GET("/api/circles/{id}/messages")
    suspend fun getCircleMessages(@Path("id") circleId: String): Response<List<CircleMessage>>

    @POST("/api/circles/{id}/messages")
    suspend fun sendCircleMessage(
        @Path("id") circleId: String,
        @Body request: SendCircleMessageRequest
    ): Response<CircleMessage>

    /**
     * The image message uses an unnamed part like the other uploads, so the caller sets the field
     * name and filename on the MultipartBody.Part.
     */
    @Multipart
    @POST("/api/circles/{id}/messages/image")
    suspend fun sendCircleImageMessage(
        @Path("id") circleId: String,
        @Part image: MultipartBody.Part
    ): Response<CircleMessage>

    /**
     * Circle and direct message edits share EditMessageRequest and EditedMessage. The circle
     * version needs both ids in the path.
     */
    @PATCH("/api/circles/{circleId}/messages/{messageId}")
    suspend fun editCircleMessage(
        @Path("circleId") circleId: String,
        @Path("messageId") messageId: String,
        @Body body: EditMessageRequest
    ): Response<EditedMessage>

    /**
     * The delete scope is required here too, and an empty string sends scope= instead of leaving
     * it out.
     */
    @DELETE("/api/circles/{circleId}/messages/{messageId}")
    suspend fun deleteCircleMessage(
        @Path("circleId") circleId: String,
        @Path("messageId") messageId: String,
        @Query("scope") scope: String
    ): Response<Unit>

    @PATCH("/api/messages/{messageId}")
    suspend fun editMessage(
        @Path("messageId") messageId: String,
        @Body body: EditMessageRequest
    ): Response<EditedMessage>

    @POST("/api/shared-lists")
    suspend fun createSharedList(@Body request: CreateSharedListRequest): Response<CreateSharedListResponse>

    @GET("/api/shared-lists/{id}")
    suspend fun getSharedList(@Path("id") listId: String): Response<SharedListDetailResponse>

    @DELETE("/api/shared-lists/{id}")
    suspend fun deleteSharedList(@Path("id") listId: String): Response<Unit>

    @POST("/api/shared-lists/{id}/items")
    suspend fun addSharedListItem(
        @Path("id") listId: String,
        @Body request: AddSharedListItemRequest
    ): Response<SharedListItem>

    /**
     * Item routes are keyed only by item id under /api/shared-lists/items, without the list id.
     */
    @GET("/api/shared-lists/items/{itemId}")
    suspend fun getSharedListItem(@Path("itemId") itemId: String): Response<SharedListItemDetailResponse>

    @PUT("/api/shared-lists/items/{itemId}/checked")
    suspend fun setSharedListItemChecked(
        @Path("itemId") itemId: String,
        @Body request: SetSharedListItemCheckedRequest
    ): Response<Unit>

    @POST("/api/shared-lists/items/{itemId}/responses")
    suspend fun addSharedListResponse(
        @Path("itemId") itemId: String,
        @Body request: AddSharedListResponseRequest
    ): Response<SharedListItemResponse>

    /**
     * Uploads a media file on its own. discardSharedListMedia below takes a request body, not a
     * path id.
     */
    @Multipart
    @POST("/api/shared-lists/media")
    suspend fun uploadSharedListMedia(
        @Part file: MultipartBody.Part
    ): Response<SharedListMediaUploadResponse>

    @POST("/api/shared-lists/media/discard")
    suspend fun discardSharedListMedia(@Body request: DiscardSharedListMediaRequest): Response<Unit>

    @GET("/api/ringtones")
    suspend fun getRingtonePresets(): Response<List<RingtonePreset>>

    @PUT("/api/profile/ringtone-settings")
    suspend fun updateRingtoneSettings(
        @Body request: RingtoneSettingsRequest
    ): Response<RingtoneSettingsResponse>

    /**
     * Choosing a preset and uploading a file both return RingtoneUploadResponse, so callers handle
     * one result type for either path.
     */
    @POST("/api/profile/ringtone-selection")
    suspend fun selectRingtonePreset(@Body request: SelectRingtoneRequest): Response<RingtoneUploadResponse>

    @Multipart
    @POST("/api/profile/ringtone")
    suspend fun uploadRingtone(@Part ringtone: MultipartBody.Part): Response<RingtoneUploadResponse>

    @Streaming
    @GET
    suspend fun downloadRingtoneFile(@Url url: String): Response<ResponseBody>

    @Multipart
    @POST("/api/profile/avatar")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): Response<AvatarUploadResponse>

    /**
     * Creation returns the invitation. Sending email and revoking then take its id, and both
     * return the updated InvitationResponse.
     */
    @POST("/api/invitations")
    suspend fun createInvitation(@Body request: CreateInvitationRequest): Response<InvitationResponse>

    @POST("/api/invitations/{id}/send-email")
    suspend fun sendInvitationEmail(
        @Path("id") invitationId: String,
        @Body request: SendInvitationEmailRequest
    ): Response<InvitationResponse>

    @POST("/api/invitations/{id}/revoke")
    suspend fun revokeInvitation(@Path("id") invitationId: String): Response<InvitationResponse>

    @GET("/api/invitations")
    suspend fun getInvitations(): Response<List<InvitationResponse>>

    /**
     * Send and confirm are separate POSTs with their own request and response types. This
     * interface does not link a sent code to its confirmation.
     */
    @POST("/api/profile/phone-verification/send")
    suspend fun sendPhoneVerificationCode(
        @Body body: PhoneVerificationSendRequest
    ): Response<PhoneVerificationSendResponse>

    @POST("/api/profile/phone-verification/confirm")
    suspend fun confirmPhoneVerificationCode(
        @Body body: PhoneVerificationConfirmRequest
    ): Response<PhoneVerificationConfirmResponse>

    /**
     * Submits the phone number application: the metadata fields and the
     * document files are sent as multipart parts.
     */
    @Multipart
    @POST("/api/telnyx/phone-application/submit")
    suspend fun submitPhoneApplication(
        @Part("countryCode") countryCode: RequestBody,
        @Part("phoneNumberType") phoneNumberType: RequestBody,
        @Part("textRequirements") textRequirements: RequestBody,
        @Part("addressRequirement") addressRequirement: RequestBody,
        @Part documents: List<MultipartBody.Part>,
        @Part("endUserType") endUserType: RequestBody? = null
    ): Response<PhoneNumberApplication>

    /**
     * Returns the same PhoneNumberApplication type that submit, purchase-number and attach-number
     * return, so every application route gives the current record back.
     */
    @GET("/api/telnyx/phone-application")
    suspend fun getPhoneApplication(): Response<PhoneNumberApplication>

    /**
     * The assistant route takes TelnyxAssistantRequest and returns a single TelnyxAssistantReply
     * per call.
     */
    @POST("/api/telnyx/requirements-assistant")
    suspend fun askTelnyxRequirementsAssistant(@Body request: TelnyxAssistantRequest): Response<TelnyxAssistantReply>

    @POST("/api/telnyx/phone-application/purchase-number")
    suspend fun purchasePhoneNumber(@Body request: PurchaseNumberRequest): Response<PhoneNumberApplication>

    @POST("/api/telnyx/phone-application/attach-number")
    suspend fun attachPhoneNumber(@Body request: AttachNumberRequest): Response<PhoneNumberApplication>

    /**
     * Returns a typed ChargeCallResponse rather than Unit, so a successful status still leaves the
     * body for the caller to inspect.
     */
    @POST("/api/telnyx/phone-application/charge-call")
    suspend fun chargeCall(@Body request: ChargeCallRequest): Response<ChargeCallResponse>
}
