package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.api.ApiConfig
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.sharedJson
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Generic SSE client that streams a GET response line by line.
 *
 * [connect] emits decoded [SseMessage] frames as a cold [Flow]; collection opens
 * the connection and closing the collector closes it. A 401 response notifies
 * [SessionInvalidationBus] and ends the flow. Comment heartbeat lines (`:`) are
 * skipped; `data:` payloads are buffered and decoded at each blank separator,
 * and frames that fail to decode are dropped.
 */
class SseClient(private val httpClient: HttpClient) {
    fun connect(path: String): Flow<SseMessage> = flow {
        val url = ApiConfig.apiUrl(path)
        httpClient.prepareRequest {
            url(url)
            method = HttpMethod.Get
        }.execute { response ->
            if (response.status == HttpStatusCode.Unauthorized) {
                // The flow completes here without emitting anything.
                SessionInvalidationBus.notifyInvalid()
                return@execute
            }
            val channel = response.bodyAsChannel()
            val dataBuf = StringBuilder()
            while (!channel.isClosedForRead) {
                // Null means the body ended; the flow then completes normally.
                val line = channel.readUTF8Line() ?: break
                when {
                    // A blank line ends the frame; an empty buffer means no data lines arrived, so
                    // repeated blank lines emit nothing.
                    line.isEmpty() -> {
                        if (dataBuf.isNotEmpty()) {
                            val raw = dataBuf.toString(); dataBuf.clear()
                            // A payload that fails to decode is dropped, so one bad frame does not
                            // end the stream.
                            runCatching { sharedJson.decodeFromString<SseMessage>(raw) }
                                .getOrNull()?.let { emit(it) }
                        }
                    }
                    line.startsWith(":") -> { /* heartbeat comment */ }
                    // Data lines of one frame are joined with no separator; the space after the
                    // colon is trimmed.
                    line.startsWith("data:") -> dataBuf.append(line.removePrefix("data:").trimStart())
                }
            }
        }
    }.flowOn(Dispatchers.Default)
}
