/*
 * Registers a freshly generated installation id with the running test backend, giving the desktop
 * OS key and an app version, and expects registered = true.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.detectDesktopOs
import com.jalrovik.icab.shared.core.generateUuid
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class InstallApiTest {
    @Test
    fun `cette installation est enregistrée`() = runBlocking {
        // The backend is started before the default ApiClient is built, so the request has a
        // server to reach.
        TestBackend.start()
        val result = InstallApi(ApiClient()).register(generateUuid(), detectDesktopOs().platformKey, null, "1.4.0")
        assertEquals(ApiResult.Success(InstallRegisterResponse(registered = true)), result)
    }
}
