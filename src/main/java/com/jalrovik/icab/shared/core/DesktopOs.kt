/*
 * Identifies the desktop operating system by substring checks on the JVM os.name property, and
 * gives each result a platformKey string.
 */
package com.jalrovik.icab.shared.core

/** Système d'exploitation desktop. */
enum class DesktopOs(val platformKey: String) {
    WINDOWS("desktop-windows"),
    MACOS("desktop-macos"),
    LINUX("desktop-linux"),
    UNKNOWN("desktop"),
    ;

    val isWindows get() = this == WINDOWS
    val isMacOs get() = this == MACOS
    val isLinux get() = this == LINUX
}

fun detectDesktopOs(): DesktopOs {
    val raw = System.getProperty("os.name")?.lowercase().orEmpty()
    // The first matching branch decides; a missing property becomes an empty string and yields
    // UNKNOWN.
    return when {
        "win" in raw -> DesktopOs.WINDOWS
        "mac" in raw || "darwin" in raw -> DesktopOs.MACOS
        "nux" in raw || "nix" in raw || "aix" in raw -> DesktopOs.LINUX
        else -> DesktopOs.UNKNOWN
    }
}
