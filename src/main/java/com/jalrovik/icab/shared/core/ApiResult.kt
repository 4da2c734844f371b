package com.jalrovik.icab.shared.core

/**
 * Sealed class representing the result of an API call.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Failure(val error: AppError) : ApiResult<Nothing>()

    val isSuccess get() = this is Success
    val isFailure get() = this is Failure

    /**
     * The safe cast returns null for a Failure, and also for a Success whose data is null.
     */
    fun getOrNull(): T? = (this as? Success<T>)?.data
    fun errorOrNull(): AppError? = (this as? Failure)?.error
}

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
