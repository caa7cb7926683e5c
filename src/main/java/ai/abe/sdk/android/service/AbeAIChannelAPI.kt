/*
 * Declares the Retrofit endpoints for the chat channel: starting a conversation, polling its
 * events by cursor, and posting messages or intent keys. Each method returns a Call that the
 * caller must enqueue or execute. Every POST carries the signature header, while the event poll is
 * sent unsigned.
 */
package ai.abe.sdk.android.service

import ai.abe.sdk.android.model.request.AbeAIOutboundMessage
import ai.abe.sdk.android.model.request.AbeAiIntentRequest
import ai.abe.sdk.android.model.response.AbeAIResponseEvents
import ai.abe.sdk.android.model.response.AbeAIResponseMessages
import ai.abe.sdk.android.model.response.AbeAIStartConversationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface AbeAIChannelAPI {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL, as with the other absolute paths here.
     */
    @POST("/{channelID}/custom/conversations/")
    fun startConversation(
            @Header(HMAC_KEY) hmacKey: String,
            @Path("channelID") channelID: String
    ):
            Call<AbeAIStartConversationResponse>

    /**
     * Retrofit omits a null cursor from the query, so a first poll sends none.
     */
    @GET("/{channelID}/custom/conversations/{conversationId}/events")
    fun getConversation(
            @Path("channelID") channelID: String,
            @Path("conversationId") conversationId: String,
            @Query("cursor") cursor: String?
    ):
            Call<AbeAIResponseEvents>

    /**
     * This relative path resolves against the full base URL and needs no channel or conversation
     * ID.
     */
    @POST("./custom/message")
    fun sendRequest(
            @Header(HMAC_KEY) hmacKey: String,
            @Body abeAIOutboundMessage: AbeAIOutboundMessage
    ):
            Call<AbeAIResponseMessages>

    @POST("/{channelID}/custom/conversations/{conversationId}/messages")
    fun sendConversationMessage(
            @Header(HMAC_KEY) hmacKey: String,
            @Path("channelID") channelID: String,
            @Path("conversationId") conversationId: String,
            @Body abeAIOutboundMessage: AbeAIOutboundMessage
    ):
            Call<AbeAIResponseMessages>

    @POST("/{channelID}/custom/conversations/{conversationId}/messages")
    fun sendIntentKey(
            @Header(HMAC_KEY) hmacKey: String,
            @Path("channelID") channelID: String,
            @Path("conversationId") conversationId: String,
            @Body abeAiIntentRequest: AbeAiIntentRequest
    ):
            Call<AbeAIResponseMessages>

    companion object {
        const val HMAC_KEY = "X-Hub-Signature"
    }
}
