/*
 * Checks OtaViewModel's update prompt against a published release 14 with a minimum of 10. Version
 * 14 sees no update, 12 gets an optional one and 9 a mandatory one. The check time is passed in,
 * so lastCheckAtMs can be compared exactly. minIntervalMs blocks a second check that comes too
 * soon after the first.
 */
package com.jalrovik.icab.shared.presentation.ota

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.core.DesktopOs
import com.jalrovik.icab.shared.core.detectDesktopOs
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OtaViewModelTest {
    /** Appli de ce poste en version [versionCode] ; la release publiée est la 14 (minimum 10). */
    private fun vm(versionCode: Int, platform: String = detectDesktopOs().platformKey) =
        OtaViewModel(OtaRepository(ApiClient(), BuildInfo(platform, "1.$versionCode", versionCode))).also { TestBackend.start() }

    /**
     * Starts a check at the given time and waits until isChecking is false.
     */
    private fun OtaViewModel.checked(now: Long): OtaUiState {
        check(now)
        return awaitValue(state) { !it.isChecking }
    }

    @Test
    fun `à jour, mise à jour facultative puis obligatoire pour cette plateforme`() {
        val upToDate = vm(14).checked(1_000)
        assertNull(upToDate.available)
        assertEquals(1_000, upToDate.lastCheckAtMs)

        val optional = vm(12)
        var state = optional.checked(1_000)
        assertEquals(14, state.available?.versionCode)
        assertFalse(state.mandatory)
        optional.dismissForSession()
        // Un second check avant minIntervalMs ne part pas.
        optional.check(2_000, minIntervalMs = 60_000)
        state = optional.state.value
        assertFalse(state.isChecking)
        assertEquals(1_000, state.lastCheckAtMs)
        assertTrue(state.dismissedForSession)

        // Version 9 is below the minimum of 10, so the update is mandatory. The dismissal made
        // before the check no longer applies once the check completes.
        val mandatory = vm(9)
        mandatory.dismissForSession()
        state = mandatory.checked(1_000)
        assertTrue(state.mandatory)
        assertFalse(state.dismissedForSession)
    }

    @Test
    fun `une plateforme sans release ne montre aucune erreur`() {
        val state = vm(1, DesktopOs.UNKNOWN.platformKey).checked(1_000)
        assertNull(state.error)
        assertNull(state.available)
        // With no release for the platform, the check records no time and lastCheckAtMs stays 0.
        assertEquals(0, state.lastCheckAtMs)
    }
}
