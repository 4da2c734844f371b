/*
 * Checks that the messages screen lists a client's course notifications newest first. A signed-in
 * client books a course, cancels it with a reason and reads its code. A view model built on the
 * same app client then loads the messages, and the two newest entries are compared.
 */
package com.jalrovik.icab.shared.presentation.messages

import com.jalrovik.icab.shared.ClientApp
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.data.api.MessagesApi
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class MessagesViewModelTest {
    @Test
    fun `mes messages arrivent du plus récent au plus ancien`() {
        val app = ClientApp().signIn()
        val id = app.book()
        runBlocking { app.courses.cancel(id, "Changement de programme") }
        val code = runBlocking { app.courses.getById(id).getOrNull()!!.code }
        val vm = MessagesViewModel(MessageRepository(MessagesApi(app.client)))
        vm.loadMessages()
        val state = awaitValue(vm.state) { !it.isLoading }
        assertNull(state.error)
        // take(2) keeps the two newest entries. The cancellation must come before the creation
        // because it happened later.
        val latest = state.messages.take(2)
        assertEquals(listOf("course_cancelled", "course_created"), latest.map { it.type })
        assertEquals(listOf(code, code), latest.map { it.courseCode })
        assertEquals("Changement de programme", latest[0].contenu)
        app.signOut()
    }
}
