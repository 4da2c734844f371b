/*
 * Holds the shared constants: string tokens of the form __NAME__ for user status, client type,
 * gender, document type, document check status, ride status and server error codes. It also holds
 * the limit on rides without an account, OTP timing, the default map centre and zoom, and the
 * phone format that PhoneUtils builds on.
 */
package com.jalrovik.icab.shared.core

/** Constantes partagées. */

// StatutUtilisateur
const val ACTIVE = "__ACTIVE__"
const val INACTIVE = "__INACTIVE__"
const val DELETED = "__DELETED__"

// TypeClient
const val PARTICULIER = "__PARTICULIER__"
const val ENTREPRISE = "__ENTREPRISE__"
const val HOTEL = "__HOTEL__"
const val PERSONNEL = "__PERSONNEL__"

// Genre
const val HOMME = "__HOMME__"
const val FEMME = "__FEMME__"

// TypeDocument
const val PASSEPORT = "__PASSEPORT__"
const val CNI = "__CNI__"

// StatutPiece
const val PIECE_SANS_PIECE = "__PIECE_SANS_PIECE__"
const val PIECE_EN_ATTENTE = "__PIECE_EN_ATTENTE__"
const val PIECE_VALIDEE = "__PIECE_VALIDEE__"
const val PIECE_REJETEE = "__PIECE_REJETEE__"

// StatutCourse
const val COURSE_PENDING = "__PENDING__"
/**
 * Ride status values drop the COURSE_ prefix of their names, so COURSE_PENDING holds __PENDING__,
 * while PIECE_ names keep the prefix in their values.
 */
const val COURSE_CONFIRMED = "__CONFIRMED__"
const val COURSE_WAITING = "__WAITING__"
const val COURSE_STARTED = "__STARTED__"
const val COURSE_COMPLETED = "__COMPLETED__"
const val COURSE_CANCELLED = "__CANCELLED__"

// AppErrorCode — codes serveur connus
const val ERR_NO_SESSION = "__NO_SESSION__"
const val ERR_INVALID_SESSION = "__INVALID_SESSION__"
const val ERR_NOT_FOUND = "__NOT_FOUND__"
const val ERR_DUPLICATION = "__DUPLICATION__"
const val ERR_INVALID_ENTRIES = "__INVALID_ENTRIES__"
/**
 * The value is __INTERNAL_ERROR__, not __INTERNAL__, so compare against the constant rather than a
 * string built from its name.
 */
const val ERR_INTERNAL = "__INTERNAL_ERROR__"
const val ERR_NOT_AUTHORIZED = "__NOT_AUTHORIZED__"
const val ERR_ATTEMPT_DELAY = "__ATTEMPT_DELAY__"
const val ERR_COMPTE_EXISTANT = "__COMPTE_EXISTANT__"
const val ERR_COMPTE_REQUIS = "__COMPTE_REQUIS__"
const val ERR_IDENTIFIANTS_INVALIDES = "__IDENTIFIANTS_INVALIDES__"
const val ERR_DEJA_ENCAISSE = "__DEJA_ENCAISSE__"
const val ERR_OTP_EXPIRED = "__OTP_EXPIRED__"
const val ERR_OTP_INVALID = "__OTP_INVALID__"
const val ERR_OTP_MAX_ATTEMPTS = "__OTP_MAX_ATTEMPTS__"
const val ERR_OTP_RATE_LIMITED = "__OTP_RATE_LIMITED__"
const val ERR_OTP_OPERATOR_BLOCKED = "__OTP_OPERATOR_BLOCKED__"

// Courses sans compte
const val MAX_COURSES_SANS_COMPTE = 2

// OTP
const val OTP_EXPIRY_MINUTES = 10
/**
 * Within one 10-minute OTP validity window (600 seconds), the 30-second resend delay leaves room
 * for up to 20 resend waits.
 */
const val OTP_RESEND_DELAY_SECONDS = 30
const val OTP_CODE_LENGTH = 6

// Carte (Niamey)
const val DEFAULT_LATITUDE = 13.5117
const val DEFAULT_LONGITUDE = 2.1251
const val DEFAULT_ZOOM = 12.0

// Téléphone — formats compacts canoniques iCab
/** Code pays ISO. */
const val COUNTRY_CODE_ISO = "NE"

/** Indicatif avec le signe `+` (ex: `+227`). */
const val PHONE_DIAL_PREFIX = "+227"

/** Nombre de chiffres du numéro local (après l’indicatif). */
const val PHONE_LOCAL_LENGTH = 8
