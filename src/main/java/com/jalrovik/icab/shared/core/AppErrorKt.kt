package com.jalrovik.icab.shared.core

/**
 * Codes must match exactly; any unmatched code, ERR_DEJA_ENCAISSE included, becomes Unknown and
 * keeps the raw code.
 */
fun appErrorFromServer(code: String, message: String): AppError = when (code) {
    ERR_NO_SESSION -> AppError.NoSession(message)
    ERR_INVALID_SESSION -> AppError.InvalidSession(message)
    ERR_NOT_FOUND -> AppError.NotFound(message)
    ERR_DUPLICATION -> AppError.Duplication(message)
    // The bare "INVALID_ENTRIES" also maps to InvalidEntries, next to the underscore-wrapped form.
    ERR_INVALID_ENTRIES -> AppError.InvalidEntries(message)
    "INVALID_ENTRIES" -> AppError.InvalidEntries(message)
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
