package com.jalrovik.icab.shared.data.model

import io.ktor.client.request.forms.FormPart
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * pieceVerso, email and genre default to null and may be omitted; pieceRecto is always required.
 */
data class RegisterPayload(
    val noms: String,
    val telephone: String,
    val email: String? = null,
    val genre: String? = null,
    val type: String,
    val password: String,
    val confirmPassword: String,
    val pieceType: String,
    val pieceNumero: String,
    val pieceRecto: FileBytes,
    val pieceVerso: FileBytes? = null,
    val otpCode: String,
    val otpToken: String
) {
    /**
     * Parties du formulaire multipart d'inscription, une par champ ; les photos partent en
     * fichiers. otpToken n'y figure pas : il voyage dans l'en-tête X-OTP-Token.
     */
    fun formParts(): List<FormPart<*>> = listOfNotNull(
        FormPart("noms", noms),
        FormPart("telephone", telephone),
        email?.let { FormPart("email", it) },
        genre?.let { FormPart("genre", it) },
        FormPart("type", type),
        FormPart("password", password),
        FormPart("confirmPassword", confirmPassword),
        FormPart("pieceType", pieceType),
        FormPart("pieceNumero", pieceNumero),
        FormPart("otpCode", otpCode),
        pieceRecto.formPart("pieceRecto"),
        pieceVerso?.formPart("pieceVerso"),
    )
}

/** Partie fichier : nom de fichier et type MIME dans les en-têtes de la partie. */
fun FileBytes.formPart(key: String): FormPart<ByteArray> = FormPart(
    key,
    bytes,
    Headers.build {
        append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
        append(HttpHeaders.ContentType, mimeType)
    },
)
