/*
 * Reads and updates the connected client's profile. getProfile goes through ApiClient.get.
 * uploadPiece builds its multipart request itself but runs inside client.envelope, so the reply is
 * parsed and its errors mapped the same way as other calls.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.data.model.formPart
import io.ktor.client.request.forms.FormPart
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** Profil du client connecté. */
class ClientApi(private val client: ApiClient) {

    /** GET /me */
    suspend fun getProfile(): ApiResult<ClientUser> = client.get("/me")

    /** POST /me/piece : formulaire multipart (type, numero, photoRecto, photoVerso). */
    suspend fun uploadPiece(payload: UploadPiecePayload): ApiResult<ClientUser> = client.envelope {
        // listOfNotNull drops the verso part when photoVerso is null, so a one-sided document
        // sends three parts instead of four.
        val parts = listOfNotNull(
            FormPart("type", payload.type),
            FormPart("numero", payload.numero),
            payload.photoRecto.formPart("photoRecto"),
            payload.photoVerso?.formPart("photoVerso"),
        )
        // This uses httpClient directly because ApiClient.post always sends JSON. The bearer
        // header still comes from defaultRequest.
        client.httpClient.post(ApiConfig.apiUrl("/me/piece")) {
            setBody(MultiPartFormDataContent(formData { parts.forEach { append(it) } }))
        }
    }
}
