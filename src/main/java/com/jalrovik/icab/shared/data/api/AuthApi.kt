/*
 * Wraps the authentication and device-pairing endpoints in suspend calls that never throw to their
 * callers. Each call builds its URL with ApiConfig.apiUrl, sends through client.httpClient, and
 * decodes the body as an ApiEnvelope of its payload type in its own try, so an unreadable body
 * becomes AppError.Server carrying the HTTP status. The envelope's success flag and data then pick
 * the outcome. Methods differ in path, body and what a success without data yields: seven build a
 * default payload and six fail.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.ExchangePairingRequest
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.LoginRequest
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.LogoutResponse
import com.jalrovik.icab.shared.data.model.OtpSendRequest
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyRequest
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PasswordResetConfirmBody
import com.jalrovik.icab.shared.data.model.PasswordResetRequestBody
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.model.RegisterResponse
import com.jalrovik.icab.shared.data.model.RejectPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Only exchangePairing uses a named constant; every other endpoint path in this class is written
 * inline where it is called.
 */
private const val PAIRING_EXCHANGE_PATH = "/auth/pairing/exchange"

/**
 * Client HTTP authentification :
 *  - mapping par `error.name` (pas le code HTTP) via [appErrorFromServer] ;
 *  - session invalide (NoSession / InvalidSession / NotAuthorized) →
 *    notification [SessionInvalidationBus].
 *
 * Requests go through the shared ApiClient's HTTP client.
 */
class AuthApi(private val client: ApiClient = ApiClient()) {
    // ----- OTP de connexion -----

    suspend fun sendOtp(phone: String): ApiResult<OtpSendResponse> {
        return try {
            // The content type tells Ktor to serialize OtpSendRequest as JSON. The HTTP status is
            // read only to build error messages; success or failure is decided by the envelope
            // fields below.
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/otp/send")) {
                contentType(ContentType.Application.Json)
                setBody(OtpSendRequest(phone))
            }

            // Corps illisible → erreur serveur avec le code HTTP reçu.
            val envelope = try {
                response.body<ApiEnvelope<OtpSendResponse>>()
            } catch (e: Throwable) {
                // The early return leaves the whole function, skipping the outer catches, so a
                // decoding failure is reported as AppError.Server and not as parsingAppError. For
                // example, an HTML page returned with status 502 becomes "Réponse serveur invalide
                // (HTTP 502)".
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }

            // A local copy keeps the null check and the use inside ApiResult.Success on one value,
            // so data is smart-cast to non-null in the first branch.
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success && data == null) {
                // When success is true but data is absent, the OTP still counts as sent, and a
                // default OtpSendResponse(sent = true) is returned instead of a failure.
                ApiResult.Success(OtpSendResponse(sent = true))
            } else {
                // If the error object or either of its fields is missing, UNKNOWN_ERROR and a
                // generic message are used instead, so appErrorFromServer always receives two
                // non-null strings.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // Only these three AppError kinds notify the bus; any other mapped server error is
                // returned without a notification. The notification is sent before the failure is
                // returned, so it happens whether or not the caller inspects the result.
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            // Transport failures thrown by post or body reading land here and produce
            // networkAppError, without reaching the envelope branches.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // The final catch-all keeps the suspend function from throwing. It must stay last,
            // because a Throwable clause placed earlier would take every exception before the
            // IOException and SerializationException branches could.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * Same flow as sendOtp, except that success without data is a failure, since no default
     * OtpVerifyResponse is built.
     */
    suspend fun verifyOtp(phone: String, code: String): ApiResult<OtpVerifyResponse> =
        try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/otp/verify")) {
                contentType(ContentType.Application.Json)
                setBody(OtpVerifyRequest(phone, code))
            }
            // Any failure while decoding the envelope is reported as an invalid server response.
            val payload = try {
                response.body<ApiEnvelope<OtpVerifyResponse>>()
            } catch (
                @Suppress("TooGenericExceptionCaught", "SwallowedException")
                e: Throwable
            ) {
                // Null stands for an undecodable body here. The first branch below resolves it,
                // where sendOtp returns early instead; the resulting error is the same.
                null
            }
            val data = payload?.data
            if (payload == null) {
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else if (payload.success && data != null) {
                ApiResult.Success(data)
            } else if (payload.success && data == null) {
                // A success flag with no data gives the same message as an unreadable body. For
                // example, status 200 with {"success": true} returns "Réponse serveur invalide
                // (HTTP 200)".
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                val name = payload.error?.name ?: "UNKNOWN_ERROR"
                val message = payload.error?.message ?: "Erreur inconnue."
                // The missing error fields fall back to the same defaults as in every other
                // method, so the server's error name alone selects the AppError kind.
                val appError = appErrorFromServer(name, message)
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) { ApiResult.Failure(networkAppError(e)) }
        catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e)) }
        catch (
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            e: Throwable
        ) { ApiResult.Failure(unexpectedAppError(e)) }

    /**
     * POST /auth/register : formulaire multipart, avec l'en-tete X-OTP-Token.
     * Lit l'enveloppe renvoyee par le serveur et ramene chaque issue, echecs compris,
     * a un ApiResult.
     */
    suspend fun register(payload: RegisterPayload): ApiResult<RegisterResponse> {
        return try {
            // The OTP token from the payload travels in a header and not in the form. No JSON
            // content type is set, because the multipart content supplies its own.
            val httpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/register")) {
                header("X-OTP-Token", payload.otpToken)
                // Every part returned by formParts is appended, in list order, into one multipart
                // body. An empty list still sends a form, just without fields.
                setBody(MultiPartFormDataContent(formData { payload.formParts().forEach { append(it) } }))
            }
            // Un corps illisible devient une erreur serveur portant le code HTTP
            val envelope = try {
                httpResponse.body<ApiEnvelope<RegisterResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${httpResponse.status.value})")
                )
            }
            // Early returns stand in for an if chain here. The trailing mapping code runs only
            // when success is false, because both success cases return before it.
            if (envelope.success && envelope.data != null) {
                return ApiResult.Success(envelope.data)
            }
            if (envelope.success && envelope.data == null) {
                // Registration has no default response, so a success flag without data is treated
                // as an invalid server reply carrying the HTTP status.
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${httpResponse.status.value})"))
            }
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            // Name and message fall back to UNKNOWN_ERROR and a generic text when the server omits
            // them.
            val appError = appErrorFromServer(name, message)
            // Une session absente ou refusee est signalee au reste de l'application
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
                SessionInvalidationBus.notifyInvalid()
            }
            ApiResult.Failure(appError)
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    // Signs in with a phone number and password; the JSON envelope, or any failure, is mapped to an ApiResult.
    suspend fun login(telephone: String, password: String): ApiResult<LoginResponse> {
        return try {
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/login")) {
                contentType(ContentType.Application.Json)
                // Both values are sent in the JSON body. No local check is made on telephone or
                // password before sending, so empty strings go to the server unchanged.
                setBody(LoginRequest(telephone = telephone, password = password))
            }
            // A body that cannot be read as an envelope is reported with the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<LoginResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            val data = envelope.data
            // The when tests the success flag and data together. A success without data fails,
            // because no LoginResponse can be assumed.
            when {
                envelope.success && data != null -> ApiResult.Success(data)
                envelope.success && data == null ->
                    ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
                else -> {
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    // The mapped error decides both the returned failure and whether the session
                    // bus is notified.
                    val appError = appErrorFromServer(name, message)
                    // Session-related errors tell the rest of the app that the session is no longer valid.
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
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    suspend fun logout(): ApiResult<LogoutResponse> =
        try {
            // The post carries no body and sets no content type. Only the response envelope is
            // used.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/logout"))
            // A body that cannot be decoded is reported as an invalid server response.
            val envelope = try {
                response.body<ApiEnvelope<LogoutResponse>>()
            } catch (parse: Throwable) {
                // Converting a decoding failure to null lets all four outcomes share one if chain,
                // whose first branch reports the HTTP status.
                null
            }
            if (envelope == null) {
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else if (envelope.success && envelope.data != null) {
                // A logout response sent with data is returned as received. The next branch treats
                // a bare success as loggedOut = true.
                ApiResult.Success(envelope.data)
            } else if (envelope.success) {
                // data peut etre absent en cas de succes.
                ApiResult.Success(LogoutResponse(loggedOut = true))
            } else {
                val err = envelope.error
                // Null name or message is replaced inline before mapping, in the same way as the
                // other methods.
                val appError = appErrorFromServer(err?.name ?: "UNKNOWN_ERROR", err?.message ?: "Erreur inconnue.")
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    // Le serveur refuse deja la session : informer immediatement les composants reactifs.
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

    /**
     * Posts the telephone number to the password reset endpoint and maps the
     * response envelope to an ApiResult.
     */
    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> = try {
        // The reset request reuses OtpSendResponse as its payload type, so its reply is decoded
        // and defaulted exactly as in sendOtp.
        val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/request")) {
            contentType(ContentType.Application.Json)
            setBody(PasswordResetRequestBody(telephone = telephone))
        }

        // Any failure while reading the body is reported as an invalid server response.
        val envelope = try {
            response.body<ApiEnvelope<OtpSendResponse>>()
        } catch (e: Throwable) {
            null
        }
        when {
            // Testing null first lets the later branches read envelope through a smart cast,
            // without further null checks.
            envelope == null ->
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
            // A bare success counts as sent, as in sendOtp, and not as an invalid response.
            envelope.success && envelope.data == null -> ApiResult.Success(OtpSendResponse(sent = true))
            else -> {
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                // The server error name, or UNKNOWN_ERROR, selects the AppError kind that the
                // check below tests for session errors.
                val serverError = appErrorFromServer(name, message)
                if (
                    serverError is AppError.NoSession ||
                    serverError is AppError.InvalidSession ||
                    serverError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(serverError)
            }
        }
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))
    }

    /**
     * Posts the password reset confirmation and maps the response envelope to an ApiResult.
     */
    suspend fun resetPassword(
        telephone: String,
        otpCode: String,
        password: String,
    ): ApiResult<GenericSuccess> {
        // A block body with an explicit return in every branch and catch, so the try is a
        // statement here and not an expression as in the other methods.
        try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/confirm")) {
                contentType(ContentType.Application.Json)
                // Telephone, OTP code and the new password travel together in one JSON body, with
                // no local validation of any of them.
                setBody(PasswordResetConfirmBody(telephone = telephone, otpCode = otpCode, password = password))
            }
            // A body that cannot be read as an envelope is reported as a server error
            val envelope = try {
                response.body<ApiEnvelope<GenericSuccess>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            val data = envelope.data
            // The server's GenericSuccess is returned as received when present. Otherwise the next
            // check builds a default one.
            if (envelope.success && data != null) {
                return ApiResult.Success(data)
            }
            // Success without payload: the default GenericSuccess stands in for the data
            if (envelope.success && data == null) {
                return ApiResult.Success(GenericSuccess())
            }
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            // The server error name selects the AppError kind; missing fields fall back to
            // UNKNOWN_ERROR and the generic message.
            val appError = appErrorFromServer(name, message)
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
                SessionInvalidationBus.notifyInvalid()
            }
            return ApiResult.Failure(appError)
        } catch (e: IOException) {
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /** `GET /auth/pairing/pending` */
    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> {
        return try {
            // A plain GET with no query parameters or body.
            val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/pending"))
            // A body that cannot be read is reported with the HTTP status.
            val envelope = try {
                // Decoding uses the PendingPairingResponse type, and a failure returns early with
                // the HTTP status, as in the other methods.
                response.body<ApiEnvelope<PendingPairingResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            when {
                envelope.success && envelope.data != null ->
                    ApiResult.Success(envelope.data)
                // A successful answer without data counts as an empty success.
                envelope.success && envelope.data == null ->
                    ApiResult.Success(PendingPairingResponse())
                else -> {
                    // The fallback strings are passed directly as arguments and not through
                    // locals; the mapping is the same as elsewhere.
                    val failure = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    // Session-related errors signal that the current session is no longer valid.
                    if (failure is AppError.NoSession ||
                        failure is AppError.InvalidSession ||
                        failure is AppError.NotAuthorized
                    ) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(failure)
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

    // Posts the pairing approval, reads the wrapped response and maps the
    // outcome to a success or a typed failure.
    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int?,
        qrToken: String?,
    ): ApiResult<PairingActionResponse> =
        runCatching<ApiResult<PairingActionResponse>> {
            // runCatching takes the place of try/catch here. Any exception from post or the
            // branches reaches getOrElse, which sorts it into network, parsing or unexpected
            // errors in the same order as the other methods' catch clauses.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/approve")) {
                contentType(ContentType.Application.Json)
                // selectedNumber and qrToken are nullable and sent as given, so the body may carry
                // either, both or neither beside sessionId.
                setBody(
                    ApprovePairingRequest(
                        sessionId = sessionId,
                        selectedNumber = selectedNumber,
                        qrToken = qrToken,
                    ),
                )
            }
            // A body that cannot be decoded is reported with the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<PairingActionResponse>>()
            } catch (e: Throwable) {
                // return@runCatching exits only the lambda, so this Failure becomes the
                // runCatching value and getOrElse passes it through unchanged.
                return@runCatching ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                // A bare success is read as approved. rejectPairing builds the same type with
                // rejected = true instead.
                ApiResult.Success(PairingActionResponse(approved = true))
            } else {
                val err = envelope.error
                val appErr = appErrorFromServer(
                    err?.name ?: "UNKNOWN_ERROR",
                    err?.message ?: "Erreur inconnue.",
                )
                // Session-type errors notify the bus inside the lambda, before getOrElse runs;
                // getOrElse only handles thrown exceptions.
                if (appErr is AppError.NoSession ||
                    appErr is AppError.InvalidSession ||
                    appErr is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appErr)
            }
        }.getOrElse { throwable ->
            ApiResult.Failure(
                when (throwable) {
                    is IOException -> networkAppError(throwable)
                    is SerializationException -> parsingAppError(throwable)
                    else -> unexpectedAppError(throwable)
                },
            )
        }

    // ─── POST /auth/pairing/reject ─────────────────────────────────────

    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> {
        return try {
            // Only sessionId is sent in the JSON body.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/reject")) {
                contentType(ContentType.Application.Json)
                setBody(RejectPairingRequest(sessionId))
            }
            // A body that cannot be read as an envelope is reported with the HTTP status
            val envelope: ApiEnvelope<PairingActionResponse> = try {
                // The declared type of envelope lets body() infer
                // ApiEnvelope<PairingActionResponse> without a type argument.
                response.body()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            if (envelope.success && envelope.data != null) ApiResult.Success(envelope.data)
            else if (envelope.success && envelope.data == null) {
                // A success without data is reported as a rejection that took place, mirroring
                // approvePairing's approved = true.
                ApiResult.Success(PairingActionResponse(rejected = true))
            } else {
                // Fallback name and message are passed directly to the mapper; session errors then
                // notify the bus.
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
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

    /** POST /auth/pairing/start */
    suspend fun startPairing(telephone: String): ApiResult<StartPairingResponse> {
        return try {
            // Starts a pairing for a phone number. Unlike the approve and reject calls, a
            // StartPairingResponse is never defaulted.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/start")) {
                contentType(ContentType.Application.Json)
                setBody(StartPairingRequest(telephone))
            }
            // A body that cannot be read as an envelope is reported as a server error
            val envelope = try {
                response.body<ApiEnvelope<StartPairingResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success && data == null) {
                // A success flag without data fails with the HTTP status, e.g. "Réponse serveur
                // invalide (HTTP 200)".
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // The same three session kinds as elsewhere trigger the notification, checked here
                // with leading || operators.
                if (appError is AppError.NoSession
                    || appError is AppError.InvalidSession
                    || appError is AppError.NotAuthorized
                ) {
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
     * GET /auth/pairing/poll?sessionId=…
     *
     * Aucun header supplémentaire n'est attaché à la requête. Une erreur de session
     * (AppError.NoSession / InvalidSession / NotAuthorized) notifie SessionInvalidationBus
     * avant d'être renvoyée.
     */
    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> =
        try {
            // parameter adds sessionId to the query string and Ktor URL-encodes it, e.g.
            // /auth/pairing/poll?sessionId=abc.
            val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/poll")) {
                parameter("sessionId", sessionId)
            }
            // A body that cannot be read as an envelope is reported with the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<PollPairingResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                // The poll payload is returned only when both the success flag and data are
                // present.
                ApiResult.Success(data)
            } else if (envelope.success && data == null) {
                // A poll answered with success but no data fails. It is not reported as an empty
                // or pending state.
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                // Name and message fall back to defaults before mapping, so an error envelope
                // without details still produces an AppError.
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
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

    /**
     * POST `/auth/pairing/exchange` — le body est `{sessionId}`.
     * Lit l'enveloppe du serveur et convertit chaque issue en [ApiResult].
     */
    suspend fun exchangePairing(sessionId: String): ApiResult<LoginResponse> {
        return try {
            // The exchange returns a LoginResponse, the same type as login, so a completed pairing
            // yields the same result shape as a password sign-in.
            val response = client.httpClient.post(ApiConfig.apiUrl(PAIRING_EXCHANGE_PATH)) {
                contentType(ContentType.Application.Json)
                setBody(ExchangePairingRequest(sessionId = sessionId))
            }
            // An unreadable body returns early with an AppError.Server carrying the HTTP status,
            // exactly as in the other methods.
            val envelope = try {
                response.body<ApiEnvelope<LoginResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                // Success without data fails here, because no LoginResponse can be built without
                // the server's data.
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // Session errors on exchange notify the bus before the failure is returned, as in
                // every other method here.
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized) {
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
}
