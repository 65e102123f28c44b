package gr.dorbeno.sfa.data

/**
 * The app's result wrapper: a value, or the error that kept the work from giving one.
 */
class Result<out T> private constructor(
    val value: T?,
    val error: Throwable?
) {

    val hasError: Boolean
        get() = error != null

    val errorMessage: String?
        get() = error?.message ?: error?.toString()

    /** The value; throws the failure. */
    val getOrThrow: T
        get() = getOrThrow()

    val orNull: T?
        @JvmName("orNull") get() = getOrNull()

    @Suppress("UNCHECKED_CAST")
    fun getOrThrow(): T {
        error?.let { throw it }
        return value as T
    }

    /** The value; throws the failure with [message] in front of its own. */
    @Suppress("UNCHECKED_CAST")
    fun getOrThrow(message: String): T {
        error?.let { throw Exception(message, it) }
        return value as T
    }

    fun getOrNull(): T? = if (hasError) null else value

    fun getOrDefault(default: @UnsafeVariance T): T = if (hasError) default else value ?: default

    /** The failure under [message], or null on success. */
    fun getError(message: String): Throwable? = error?.let { Exception(message, it) }

    fun onError(block: (Throwable) -> Unit): Result<T> {
        error?.let(block)
        return this
    }

    override fun toString(): String = if (hasError) "Failure($errorMessage)" else "Success($value)"

    companion object {
        @JvmStatic
        fun <T> success(value: T): Result<T> = Result(value, null)

        @JvmStatic
        fun success(): Result<Unit> = Result(Unit, null)

        @JvmStatic
        fun <T> failure(error: Throwable): Result<T> = Result(null, error)

        @JvmStatic
        fun <T> failure(message: String?): Result<T> = Result(null, Exception(message))

        @JvmStatic
        fun <T> failure(message: String?, cause: Throwable?): Result<T> = Result(null, Exception(message, cause))

        inline fun <T> tryCatch(block: () -> T): Result<T> = try {
            success(block())
        } catch (e: Throwable) {
            failure(e)
        }

        inline fun <T> catching(block: () -> T): Result<T> = tryCatch(block)
    }
}
