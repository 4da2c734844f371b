package com.jalrovik.icab.shared.presentation.auth

/** Steps of the password-reset flow. */
enum class PasswordResetStep { Phone, OtpAndPassword }
