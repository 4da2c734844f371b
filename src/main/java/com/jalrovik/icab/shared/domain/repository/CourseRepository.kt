/*
 * Forwards course reads and position reports to CoursesApi. listCourses maps pageSize to limit and
 * statusFilter to status, with 10 per page by default.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.data.api.CoursesApi

/** Courses du client connecté. */
class CourseRepository(private val api: CoursesApi) {

    /** [statusFilter] null = tous les statuts. */
    suspend fun listCourses(page: Int, pageSize: Int = 10, statusFilter: String? = null) =
        api.list(page = page, limit = pageSize, status = statusFilter)

    suspend fun getCourse(id: String) = api.getById(id)

    suspend fun reportPosition(latitude: Double, longitude: Double) = api.reportPosition(latitude, longitude)
}
