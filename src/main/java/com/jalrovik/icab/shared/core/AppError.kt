/*
 * Defines a closed set of application errors, each carrying a message meant for the user, and a
 * function that maps a server error code and message to one of those cases. Some cases have a
 * default message for when they are built without one. appErrorFromServer always passes the
 * server's message, so those defaults never apply to mapped errors. Codes that match no branch
 * become Unknown.
 */
package com.jalrovik.icab.shared.core

/**
 * Erreurs métier et techniques de l'application
 *
 * Chaque cas porte un message destiné à l'utilisateur
 */
sealed class AppError(open val userMessage: String) {
    // -------------------------------------------------------
    // -------------------------- FLUX GÉNÉRAL --------------------------------
    // -------------------------------------------------------
    data class InvalidSession(override val userMessage: String = "Votre session a expiré, veuillez vous reconnecter.") : AppError(userMessage)
    /**
     * appErrorFromServer never yields Network, so its default message is the one used unless a
     * caller supplies another.
     */
    data class Network(override val userMessage: String = "Problème de connexion. Vérifiez votre réseau et réessayez.") : AppError(userMessage)
    /**
     * Reached from the mapper through ERR_INTERNAL. In that case the server's message replaces
     * this default.
     */
    data class Server(override val userMessage: String = "Une erreur interne est survenue. Réessayez plus tard.") : AppError(userMessage)
    /**
     * Kept separate from InvalidSession, which has its own code, so the two causes can be handled
     * differently.
     */
    data class NoSession(override val userMessage: String = "Vous devez vous connecter pour continuer.") : AppError(userMessage)
    /**
     * Has no default message, and it keeps the raw code so that an unmapped server code can still
     * be inspected.
     */
    data class Unknown(val code: String,override val userMessage: String) : AppError(userMessage)

    // -------------------------------------------------------
    // -------------------------- FLUX AUTH --------------------------------
    // -------------------------------------------------------
    data class Duplication(override val userMessage : String) : AppError(userMessage)
    /**
     * The auth cases have no default, so every construction must supply a message.
     */
    data class CompteExistant(override val userMessage: String) : AppError(userMessage)
    data class IdentifiantsInvalides(override val userMessage: String) : AppError(userMessage)
    data class InvalidEntries(override val userMessage: String) : AppError(userMessage)
    data class NotFound(override val userMessage: String) : AppError(userMessage)
    data class NotAuthorized(override val userMessage: String) : AppError(userMessage)


    // -------------------------------------------------------
    // -------------------------- FLUX OTP --------------------------------
    // -------------------------------------------------------
    data class AttemptDelay(override val userMessage: String) : AppError(userMessage)
    /**
     * Parsing has no branch in appErrorFromServer, so its default applies whenever it is built
     * without a message.
     */
    data class Parsing(override val userMessage: String = "Réponse serveur invalide.") : AppError(userMessage)
    data class OtpInvalid(override val userMessage: String = "Code OTP incorrect.") : AppError(userMessage)
    data class OtpExpired(override val userMessage: String = "Le code a expiré. Demandez-en un nouveau.") : AppError(userMessage)
    data class OtpMaxAttempts(override val userMessage: String = "Trop de tentatives. Demandez un nouveau code.") : AppError(userMessage)
    data class OtpOperatorBlocked(override val userMessage: String = "L'envoi de SMS n'est pas disponible pour ce numéro.") : AppError(userMessage)
    /**
     * Unlike the other OTP cases, OtpRateLimited has no default message.
     */
    data class OtpRateLimited(override val userMessage: String) : AppError(userMessage)


    // -------------------------------------------------------
    // -------------------------- FLUX VALIDATIONS --------------------------------
    // -------------------------------------------------------
    data class CompteRequis(override val userMessage: String) : AppError(userMessage)


}

/**
 * The when compares the code string for equality and returns the first branch that matches. For
 * example, ("INVALID_ENTRIES", "x") gives InvalidEntries("x"), and ("FOO", "y") gives
 * Unknown("FOO", "y").
 */
fun appErrorFromServer(code: String, message: String): AppError = when (code) {
    ERR_NO_SESSION -> AppError.NoSession(message)
    ERR_INVALID_SESSION -> AppError.InvalidSession(message)
    ERR_NOT_FOUND -> AppError.NotFound(message)
    ERR_DUPLICATION -> AppError.Duplication(message)
    ERR_INVALID_ENTRIES -> AppError.InvalidEntries(message)
    "INVALID_ENTRIES" -> AppError.InvalidEntries(message)
    // The server's internal-error code maps to the generic Server case.
    ERR_INTERNAL -> AppError.Server(message)
    ERR_NOT_AUTHORIZED -> AppError.NotAuthorized(message)
    ERR_ATTEMPT_DELAY -> AppError.AttemptDelay(message)
    ERR_COMPTE_EXISTANT -> AppError.CompteExistant(message)
    ERR_COMPTE_REQUIS -> AppError.CompteRequis(message)
    ERR_IDENTIFIANTS_INVALIDES -> AppError.IdentifiantsInvalides(message)
    ERR_OTP_EXPIRED -> AppError.OtpExpired(message)
    ERR_OTP_INVALID -> AppError.OtpInvalid(message)
    ERR_OTP_MAX_ATTEMPTS -> AppError.OtpMaxAttempts(message)
    ERR_OTP_RATE_LIMITED -> AppError.OtpRateLimited(message)
    ERR_OTP_OPERATOR_BLOCKED -> AppError.OtpOperatorBlocked(message)
    else -> AppError.Unknown(code, message)
}
