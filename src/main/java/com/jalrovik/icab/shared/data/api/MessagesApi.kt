/*
 * Fetches the message list with one GET on /messages through the given ApiClient.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.Message

class MessagesApi(private val client: ApiClient) {
    suspend fun list(): ApiResult<List<Message>> =
        client.get<List<Message>>("/messages")
}
