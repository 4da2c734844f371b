/*
 * String constants for the categorie field of Service.
 */
package com.jalrovik.icab.shared.data.model

object ServiceCategorie {
    const val COURSE = "COURSE"
    const val LOCATION = "LOCATION"
}
