package com.jalrovik.icab.shared.core

import java.util.UUID

/**
 * Returns a random version 4 UUID in its standard 36-character hyphenated text form.
 */
fun generateUuid(): String = UUID.randomUUID().toString()
