package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Réponse paginée des courses. */
@Serializable
data class StaffCoursesPage(
    val data: List<Course> = emptyList(),
    val meta: CourseMeta = CourseMeta(),
)
