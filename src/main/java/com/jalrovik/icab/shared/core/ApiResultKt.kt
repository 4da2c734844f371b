package com.jalrovik.icab.shared.core

/**
 * Transforms the success data using the given block.
 */
inline fun <T, R> ApiResult<T>.map(block: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Success -> ApiResult.Success(block(data))
    is ApiResult.Failure -> this
}

/**
 * Transforms the success data using a suspending block that returns an ApiResult.
 */
suspend inline fun <T, R> ApiResult<T>.flatMap(crossinline block: suspend (T) -> ApiResult<R>): ApiResult<R> = when (this) {
    is ApiResult.Success -> block(data)
    is ApiResult.Failure -> this
}
