package com.jalrovik.icab.shared.presentation.home

/**
 * Poll period in milliseconds: 10_000L is ten seconds.
 */
private const val POLL_INTERVAL_MS = 10_000L
private const val LIST_PAGE_SIZE = 10
