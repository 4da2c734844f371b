package com.jalrovik.icab.shared.data.api

import io.ktor.client.request.forms.MultiPartFormDataContent

/** Corps multipart des envois de formulaires (inscription, pièce d'identité). */
typealias IcabMultiPartFormDataContent = MultiPartFormDataContent
