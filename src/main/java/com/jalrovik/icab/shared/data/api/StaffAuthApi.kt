/*
 * Wraps the staff login, logout, profile, password and device-pairing endpoints in suspend calls
 * that return ApiResult instead of throwing. Each method sends one request through
 * client.httpClient, decodes the body as an ApiEnvelope of its payload type, and then takes one of
 * three branches: success with data, success without data, or a server error mapped by
 * appErrorFromServer. When the mapped error is NoSession, InvalidSession or NotAuthorized, the
 * method calls SessionInvalidationBus.notifyInvalid before returning the failure. Success without
 * data is handled per endpoint: login, me, startPairing, pollPairing and exchangePairing report it
 * as an invalid reply, while the other seven methods build a default payload. Network,
 * serialization and other throwables become failures through networkAppError, parsingAppError and
 * unexpectedAppError.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.ChangePasswordBody
import com.jalrovik.icab.shared.data.model.ExchangePairingRequest
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.LogoutResponse
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PasswordResetConfirmBody
import com.jalrovik.icab.shared.data.model.PasswordResetRequestBody
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.RejectPairingRequest
import com.jalrovik.icab.shared.data.model.RoleLoginRequest
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.data.model.StartPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Client d'authentification du personnel.
 * Failures come back as ApiResult.Failure rather than being thrown.
 */
class StaffAuthApi(
    private val client: ApiClient,
) {
    /**
     * Posts the credentials as a RoleLoginRequest to /auth/login and returns the decoded
     * RoleLoginResponse. There is no default payload for a login, so a successful envelope without
     * data counts as a failure. Each branch returns explicitly from a plain try, and the outcomes
     * match the try-expression methods below.
     */
    suspend fun login(username: String, password: String): ApiResult<RoleLoginResponse> {
        try {
            // The JSON content type tells the client how the RoleLoginRequest object given to
            // setBody is to be serialized.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/login")) {
                contentType(ContentType.Application.Json)
                setBody(RoleLoginRequest(username, password))
            }
            // Any decode error, including a SerializationException, is caught by this inner block,
            // so the outer SerializationException clause only sees errors from the post call. The
            // failure keeps the status: an HTML error page served with 502 gives "Réponse serveur
            // invalide (HTTP 502)".
            val envelope = try {
                response.body<ApiEnvelope<RoleLoginResponse>>()
            } catch (e: Throwable) {
                // Any failure while reading the body is reported as an invalid server reply
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            // Copying data into a local val lets the compiler smart-cast it to non-null in the
            // Success branch.
            val data = envelope.data
            if (envelope.success && data != null) {
                return ApiResult.Success(data)
            }
            // A successful envelope with no payload carries no login result, so it is reported as
            // an invalid reply. With a 200 status the message is "Réponse serveur invalide (HTTP
            // 200)".
            if (envelope.success && data == null) {
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            // Only reached when success is false. If the error object or either field is missing,
            // the elvis defaults apply, so appErrorFromServer gets non-null strings: a bare
            // {success:false} is mapped from "UNKNOWN_ERROR" and "Erreur inconnue.".
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            val appError = appErrorFromServer(name, message)
            // Session-related errors invalidate the current session
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
                // The bus is notified before the failure is returned, so it hears about the
                // session even if the caller ignores the result.
                SessionInvalidationBus.notifyInvalid()
            }
            return ApiResult.Failure(appError)
        } catch (e: IOException) {
            // IOException is caught before the general Throwable clause. Putting Throwable first
            // would send network failures to unexpectedAppError.
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // The last clause catches anything else, including errors raised while building the
            // URL or sending the request, so login itself does not throw.
            return ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * POST /auth/logout with no body. Decodes the server envelope and maps
     * every outcome (success, server error, undecodable body, network or
     * parsing failure) to an [ApiResult].
     */
    suspend fun logout(): ApiResult<LogoutResponse> = try {
        // The POST has no body and no content type. Only the decoded envelope decides the result.
        val raw = client.httpClient.post(ApiConfig.apiUrl("/auth/logout"))
        val envelope = try {
            raw.body<ApiEnvelope<LogoutResponse>>()
        } catch (e: Throwable) {
            // This return leaves the whole function, so the when below is skipped and the outer
            // catch clauses are bypassed.
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${raw.status.value})"))
        }
        when {
            envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
            // A success with no payload still counts as a completed logout, so the caller gets
            // LogoutResponse(loggedOut = true) and not a failure.
            envelope.success && envelope.data == null -> ApiResult.Success(LogoutResponse(loggedOut = true))
            else -> {
                val err = envelope.error
                // A missing error object or field falls back to "UNKNOWN_ERROR" and "Erreur
                // inconnue." before mapping.
                val code = err?.name ?: "UNKNOWN_ERROR"
                val message = err?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(code, message)
                // Session-related failures tell listeners that the session is gone.
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        }
    } catch (e: IOException) {
        // The try/catch is the expression body of logout, so the value of each catch branch is the
        // returned ApiResult.
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))
    }

    /**
     * Returns the current connected staff account from `/me`.
     *
     * A body that cannot be decoded gives an [AppError.Server] with the HTTP
     * status. A server error of type [AppError.NoSession],
     * [AppError.InvalidSession] or [AppError.NotAuthorized] is notified on the
     * [SessionInvalidationBus].
     */
    suspend fun me(): ApiResult<StaffUser> {
        return try {
            // GET /me sends no body. The explicit HttpResponse and ApiEnvelope<StaffUser> types
            // fix what body() decodes below.
            val response: HttpResponse = client.httpClient.get(ApiConfig.apiUrl("/me"))
            val envelope: ApiEnvelope<StaffUser> = try {
                // body() takes its target type from the declared type of envelope,
                // ApiEnvelope<StaffUser>.
                response.body()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            when {
                // The when branches are tried in order, so the bare envelope.success branch below
                // is only reached when data is null.
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                envelope.success -> {
                    // Success without payload: there is no user to return, so the reply counts as
                    // invalid.
                    ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
                }
                else -> {
                    // The fallbacks are inlined here, with the same strings the other methods use.
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue."
                    )
                    if (error is AppError.NoSession || error is AppError.InvalidSession ||
                        error is AppError.NotAuthorized
                    ) {
                        // A failed /me with a session error is notified like every other call in
                        // this class.
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
                }
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * Modifie le mot de passe de l'agent connecté.
     *
     * ## Cas traités
     *
     * | Cas | Résultat |
     * |---|---|
     * | Succès | [ApiResult.Success] |
     * | Erreur renvoyée par le serveur | [ApiResult.Failure] |
     * | Réponse illisible | [ApiResult.Failure] ([AppError.Server]) |
     * | Échec de connexion | [ApiResult.Failure] |
     * | Mauvais format de réponse | [ApiResult.Failure] |
     */
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
    ): ApiResult<GenericSuccess> {
        return try {
            // Current and new passwords travel together as a ChangePasswordBody JSON object to
            // /me/password.
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/me/password")) {
                contentType(ContentType.Application.Json)
                setBody(ChangePasswordBody(currentPassword, newPassword))
            }

            val envelope = try {
                response.body<ApiEnvelope<GenericSuccess>>()
            } catch (_: Throwable) {
                // The return leaves changePassword immediately, so the when below is skipped and
                // the catch clauses are bypassed.
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }

            // A local copy of data allows the smart cast in the first when branch.
            val data = envelope.data
            when {
                // If the server sends its own GenericSuccess, it is passed through unchanged.
                // Otherwise the next branch builds a default one.
                envelope.success && data != null -> ApiResult.Success(data)
                // Succès sans données.
                envelope.success -> ApiResult.Success(GenericSuccess())
                else -> {
                    // success is false here. Missing error fields become "UNKNOWN_ERROR" and
                    // "Erreur inconnue.".
                    val appError = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    // A session error from this call, for example a NoSession mapping, notifies
                    // the bus before the failure is returned.
                    if (appError is AppError.NoSession || appError is AppError.InvalidSession || appError is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
            }
        } catch (e: IOException) {
            // The catch clauses run in order, so IOException and SerializationException are
            // matched before the Throwable clause.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * Demande l'envoi d'un code de réinitialisation du mot de passe pour [telephone]
     * et convertit l'enveloppe renvoyée par le serveur en [ApiResult].
     */
    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> {
        return try {
            // The telephone is sent alone in a PasswordResetRequestBody. No OTP or password is
            // part of this request.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/request")) {
                contentType(ContentType.Application.Json)
                setBody(PasswordResetRequestBody(telephone))
            }

            val envelope = try {
                response.body<ApiEnvelope<OtpSendResponse>>()
            } catch (decodeError: Throwable) {
                // The decode error is dropped; only the HTTP status is kept in the message.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }

            when {
                // If the server's OtpSendResponse is present, it is returned as is.
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                // A successful envelope without data means the code was sent.
                envelope.success -> ApiResult.Success(OtpSendResponse(sent = true))
                else -> {
                    // Failures with no error object are mapped from "UNKNOWN_ERROR" and "Erreur
                    // inconnue.".
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    val appError = appErrorFromServer(name, message)
                    if (appError is AppError.NoSession ||
                        appError is AppError.InvalidSession ||
                        appError is AppError.NotAuthorized
                    ) {
                        // The session check is the same one used in the other methods, even though
                        // this request carries only a phone number.
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
            }
        } catch (e: IOException) {
            // Network failures are mapped by networkAppError and do not reach the generic
            // Throwable clause.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * Sends the telephone, an OTP code and the new password to /auth/password-reset/confirm and
     * maps the envelope to an ApiResult. A successful envelope without data becomes a default
     * GenericSuccess.
     */
    suspend fun resetPassword(
        telephone: String,
        otpCode: String,
        password: String,
    ): ApiResult<GenericSuccess> {
        return try {
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/confirm")) {
                contentType(ContentType.Application.Json)
                // Named arguments keep the three String fields from being swapped by mistake.
                setBody(
                    PasswordResetConfirmBody(
                        telephone = telephone,
                        otpCode = otpCode,
                        password = password,
                    )
                )
            }
            // A body that cannot be decoded is reported together with the HTTP status
            val envelope = try {
                // On a decode error, the return below exits resetPassword before the if/else
                // chain.
                response.body<ApiEnvelope<GenericSuccess>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            val data = envelope.data
            // The if/else chain is the last expression of the try, so the value of its chosen
            // branch is the result of the function.
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success) {
                // A success without payload gives GenericSuccess(), the same default
                // changePassword uses.
                ApiResult.Success(GenericSuccess())
            } else {
                // The elvis defaults apply when the server sends success=false without an error
                // object.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // Session-related errors signal that the current session is no longer valid
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            // Transport errors are caught before the broader clauses, so they keep their
            // network-specific mapping.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * Récupère le pairage en attente (`/auth/pairing/pending`).
     */
    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> = try {
        // GET with no body or query parameters.
        val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/pending"))
        val envelope = try {
            response.body<ApiEnvelope<PendingPairingResponse>>()
        } catch (e: Throwable) {
            return ApiResult.Failure(
                AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
            )
        }
        // Early returns are allowed inside this expression-bodied try because the return type of
        // the function is declared.
        if (envelope.success && envelope.data != null) return ApiResult.Success(envelope.data)
        // A success without data means that no request is pending.
        if (envelope.success) return ApiResult.Success(PendingPairingResponse())
        val error = envelope.error
        // When error is null, both fallbacks apply: "UNKNOWN_ERROR" and "Erreur inconnue.".
        val mapped = appErrorFromServer(error?.name ?: "UNKNOWN_ERROR", error?.message ?: "Erreur inconnue.")
        if (mapped is AppError.NoSession || mapped is AppError.InvalidSession || mapped is AppError.NotAuthorized) {
            SessionInvalidationBus.notifyInvalid()
        }
        // The last expression of the try block is its value, so this failure is the result on the
        // server-error path.
        ApiResult.Failure(mapped)
    } catch (e: IOException) {
        // Each catch clause yields the function's value directly, because the whole try is the
        // expression body.
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))
    }

    /**
     * Approves a pending pairing session, optionally with the number the user selected,
     * and turns the returned envelope into an [ApiResult].
     */
    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int? = null,
    ): ApiResult<PairingActionResponse> {
        return try {
            // ApprovePairingRequest is built from sessionId and selectedNumber. When no number is
            // given, null is passed in as is.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/approve")) {
                contentType(ContentType.Application.Json)
                setBody(ApprovePairingRequest(sessionId, selectedNumber))
            }
            // Any failure while reading the body is reported as an invalid server reply.
            val envelope = try {
                // A decode failure leaves approvePairing through this return, carrying only the
                // HTTP status.
                response.body<ApiEnvelope<PairingActionResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            if (envelope.success && envelope.data != null) {
                // If the server's PairingActionResponse is present, it is passed through.
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                // With no payload, the approval is reported as PairingActionResponse(approved =
                // true). rejectPairing builds the same type with rejected = true.
                ApiResult.Success(PairingActionResponse(approved = true))
            } else {
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                // success is false here, so the server error decides the failure type.
                val appError = appErrorFromServer(name, message)
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    // The bus is notified before the failure is returned.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * `POST /auth/pairing/reject` — rejects the pairing for [sessionId].
     * Errors that end the session are reported to [SessionInvalidationBus].
     */
    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> {
        try {
            // The JSON body holds only the sessionId, wrapped in RejectPairingRequest.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/reject")) {
                contentType(ContentType.Application.Json)
                setBody(RejectPairingRequest(sessionId))
            }
            // Any failure while decoding the envelope is reported as an invalid server reply.
            val envelope = try {
                response.body<ApiEnvelope<PairingActionResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            // A local val allows the smart cast to non-null in the Success branch.
            val data = envelope.data
            if (envelope.success && data != null) {
                return ApiResult.Success(data)
            }
            if (envelope.success && data == null) {
                // A successful reply without data means the request was rejected.
                return ApiResult.Success(PairingActionResponse(rejected = true))
            }
            // Reached only when success is false. Missing error fields fall back to the shared
            // defaults.
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            val appError = appErrorFromServer(name, message)
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
                // The bus is told about session errors before the failure is returned.
                SessionInvalidationBus.notifyInvalid()
            }
            return ApiResult.Failure(appError)
        } catch (e: IOException) {
            // Each catch clause returns explicitly, because this function uses a block body, not a
            // try expression.
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * Démarre l'appairage. POST /auth/pairing/start — pré-auth, sans header
     * Authorization.
     */
    suspend fun startPairing(identifiant: String): ApiResult<StartPairingResponse> {
        return try {
            // The request body carries only the identifiant, wrapped in StartPairingRequest.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/start")) {
                contentType(ContentType.Application.Json)
                setBody(StartPairingRequest(identifiant = identifiant))
            }

            // A body that cannot be decoded becomes a server error carrying the HTTP status.
            val envelope = try {
                // Decode errors are caught here, so the outer SerializationException clause only
                // covers the post call.
                response.body<ApiEnvelope<StartPairingResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }

            // Only a non-null StartPairingResponse gives a success.
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                // A success without data has no StartPairingResponse to hand back, so it is
                // reported as an invalid reply with the HTTP status.
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                // The name and message come from the envelope, or from the "UNKNOWN_ERROR" and
                // "Erreur inconnue." fallbacks.
                val appError = appErrorFromServer(name, message)
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    // The same three session error types trigger the bus here as in the other
                    // methods.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /** Interroge le serveur sur l'état d'appairage de la session `sessionId`. */
    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> {
        return try {
            // GET sends no body, so the session id travels in the query string.
            val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/poll")) {
                // parameter() appends the id as a URL-encoded query parameter, e.g.
                // ?sessionId=abc.
                parameter("sessionId", sessionId)
            }
            // Un corps illisible devient une erreur serveur portant le code HTTP.
            val envelope = try {
                response.body<ApiEnvelope<PollPairingResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            when {
                // Only a non-null PollPairingResponse is a success.
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                // A poll reply without data has no pairing state to report, so it fails instead of
                // building a default.
                envelope.success && envelope.data == null -> {
                    ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
                }
                else -> {
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    // The server's error fields, or their fallbacks, are mapped to an AppError.
                    val appError = appErrorFromServer(name, message)
                    if (appError is AppError.NoSession ||
                        appError is AppError.InvalidSession ||
                        appError is AppError.NotAuthorized
                    ) {
                        // A session error seen while polling notifies the bus before the failure
                        // is returned.
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
            }
        } catch (e: IOException) {
            // Network errors during a poll come back as failures, not exceptions.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * Posts the pairing `sessionId` to the exchange endpoint and maps the envelope
     * reply, or any network, parsing or unexpected failure, to an [ApiResult].
     */
    suspend fun exchangePairing(sessionId: String): ApiResult<RoleLoginResponse> {
        return try {
            // The session id is wrapped in ExchangePairingRequest and sent as JSON to
            // /auth/pairing/exchange.
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/exchange")) {
                contentType(ContentType.Application.Json)
                setBody(ExchangePairingRequest(sessionId = sessionId))
            }
            val envelope = try {
                // The payload is decoded as RoleLoginResponse, the same type that login returns.
                response.body<ApiEnvelope<RoleLoginResponse>>()
            } catch (e: Throwable) {
                // A body that cannot be read is reported together with the HTTP status.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            // A local copy of data allows the smart cast in the first when branch.
            val data = envelope.data
            when {
                // Only a non-null payload gives a success.
                envelope.success && data != null -> ApiResult.Success(data)
                // A success without payload carries no token, so the reply counts as invalid.
                envelope.success -> ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
                else -> {
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    // Missing error fields fall back to "UNKNOWN_ERROR" and "Erreur inconnue."
                    // before mapping.
                    val appError = appErrorFromServer(name, message)
                    if (appError is AppError.NoSession ||
                        appError is AppError.InvalidSession ||
                        appError is AppError.NotAuthorized
                    ) {
                        // The bus is notified before the failure is returned.
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
            }
        } catch (e: IOException) {
            // IOException and SerializationException are caught before the Throwable clause, so
            // each keeps its own mapping.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
