package com.jalrovik.icab.shared.core

fun detectDesktopOs(): DesktopOs {
    // A missing os.name becomes an empty string, which matches no check and yields UNKNOWN.
    val raw = System.getProperty("os.name")?.lowercase().orEmpty()
    return when {
        "win" in raw -> DesktopOs.WINDOWS
        "mac" in raw || "darwin" in raw -> DesktopOs.MACOS
        "nux" in raw || "nix" in raw || "aix" in raw -> DesktopOs.LINUX
        else -> DesktopOs.UNKNOWN
    }
}
