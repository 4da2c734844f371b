/*
 * Names the keys for the token, OTP token, user id and profile, registration draft and its
 * timestamp, and install device id.
 */
package com.jalrovik.icab.shared.data.storage

/** Keys for entries kept in [SecureStorage]. */
object SecureStorageKeys {
    const val JWT_TOKEN = "jwt_token"
    const val OTP_TOKEN = "otp_token"
    const val USER_ID = "user_id"
    const val USER_PROFILE_JSON = "user_profile_json"
    const val REGISTRATION_DRAFT = "registration_draft"
    const val REGISTRATION_DRAFT_AT = "registration_draft_at"
    const val INSTALL_DEVICE_ID = "install_device_id"
}
