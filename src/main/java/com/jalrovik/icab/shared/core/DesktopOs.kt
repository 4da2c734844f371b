package com.jalrovik.icab.shared.core

/** Système d'exploitation desktop. */
enum class DesktopOs(val platformKey: String) {
    WINDOWS("desktop-windows"),
    MACOS("desktop-macos"),
    LINUX("desktop-linux"),
    /**
     * Used when os.name matches no known family.
     */
    UNKNOWN("desktop"),
    ;

    val isWindows get() = this == WINDOWS
    val isMacOs get() = this == MACOS
    val isLinux get() = this == LINUX
}
