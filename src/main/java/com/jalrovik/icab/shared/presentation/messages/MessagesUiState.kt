/*
 * Message screen state: the loaded messages, empty until a successful load, plus the shared
 * loading and error fields.
 */
package com.jalrovik.icab.shared.presentation.messages

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Message
import com.jalrovik.icab.shared.presentation.BaseUiState

data class MessagesUiState(
    val messages: List<Message> = emptyList(),
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
