package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Optional fields fall back to null when absent; HeureCourse and LieuCourse also need serializers.
 */
@Serializable
data class CreateCourseRequest(
  val serviceId: String,
  val date: String,
  val heure: HeureCourse,
  val lieu: LieuCourse,
  val commentaires: String? = null,
  val couponCode: String? = null,
  // Rattachement à une organisation. Optionnel.
  val organisation: String? = null,
  // Véhicule choisi par le client. Optionnel.
  val vehiculeId: String? = null,
)
