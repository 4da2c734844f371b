package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Page de courses avec ses informations de pagination. */
@Serializable
data class CoursesPage(
    val data: List<Course>,
    val pagination: PaginationInfo,
)
