/*
 * Forwards the message listing to MessagesApi and returns its result unchanged.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.data.api.MessagesApi

class MessageRepository(private val api: MessagesApi) {
    suspend fun listMessages() = api.list()
}
