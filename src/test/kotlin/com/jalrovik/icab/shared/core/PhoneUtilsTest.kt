/*
 * Checks phone normalisation: each accepted spelling of one number must compact to +22790123456,
 * whether it has spaces, dashes, dots or parentheses, a 00 or bare 227 prefix, or no prefix.
 * Short, long, foreign or doubly prefixed inputs must give null.
 */
package com.jalrovik.icab.shared.core

import kotlin.test.Test
import kotlin.test.assertEquals

class PhoneUtilsTest {
    @Test
    fun `formes acceptées et refusées d'un numéro, puis affichage`() {
        val accepted = listOf("+227 90 12 34 56", "0022790123456", "22790123456", "90-12-34-56", "90.12.34.56", "(+227) 9012 3456")
        accepted.forEach { assertEquals("+22790123456", PhoneUtils.toCompact(it), it) }
        val rejected = listOf("", "12345", "9012345", "901234567", "+22790123", "+33612345678", "+227+9012345", "0022790")
        rejected.forEach { assertEquals(null, PhoneUtils.toCompact(it), it) }
        assertEquals("+227 90 12 34 56", PhoneUtils.toDisplay("0022790123456"))
        // toDisplay is expected to return an input it cannot compact unchanged, not null or an
        // empty string.
        assertEquals("12345", PhoneUtils.toDisplay("12345"))
    }
}
