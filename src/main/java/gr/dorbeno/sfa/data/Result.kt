package gr.dorbeno.sfa.data

/**
 * The app's result wrapper: a value, or the error that kept the work from giving one.
 */
class Result<out T> private constructor(
    private val result: T?,
    private val failure: Throwable?
) {

    /**
     * The value, typed as the callers read it once [hasError] is false; null on a failure.
     */
    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = result as T

    /** The failure, typed as the callers read it once [hasError] is true; null on a success. */
    val error: Throwable
        get() = unchecked(failure)

    val hasError: Boolean
        get() = failure != null

    /** The failure's message; null on a success. */
    val errorMessage: String
        get() = unchecked(failure?.message ?: failure?.toString())

    /** The value; throws the failure. */
    val getOrThrow: T
        get() = getOrThrow()

    val orNull: T?
        @JvmName("orNull") get() = getOrNull()

    @Suppress("UNCHECKED_CAST")
    fun getOrThrow(): T {
        failure?.let { throw it }
        return result as T
    }

    /** The value; throws the failure with [message] in front of its own. */
    @Suppress("UNCHECKED_CAST")
    fun getOrThrow(message: String): T {
        failure?.let { throw Exception(message, it) }
        return result as T
    }

    /** The value; throws the failure under [message], formatted with [args]. */
    fun getOrThrow(message: String, vararg args: Any?): T = getOrThrow(message.format(*args))

    fun getOrNull(): T? = if (hasError) null else result

    fun getOrDefault(default: @UnsafeVariance T): T = if (hasError) default else result ?: default

    /** The failure under [message], or null on success. */
    fun getError(message: String): Throwable = unchecked(failure?.let { Exception(message, it) })

    fun onError(block: (Throwable) -> Unit): Result<T> {
        failure?.let(block)
        return this
    }

    override fun toString(): String = if (hasError) "Failure($errorMessage)" else "Success($value)"

    companion object {
        @JvmStatic
        fun <T> success(value: T): Result<T> = Result(value, null)

        @JvmStatic
        fun success(): Result<Unit> = Result(Unit, null)

        @JvmStatic
        fun <T> failure(error: Throwable?): Result<T> = Result(null, error ?: Exception("Unknown error"))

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

/** Reads a value that is null only where the caller's checks say it is not used. */
@Suppress("UNCHECKED_CAST")
private fun <X> unchecked(value: Any?): X = value as X
