package tv.zallador.lib

/**
 * The result of a tracker call: either the decoded answer or an error message.
 */
sealed class ApiResponse<out T> {
    data class Success<out T>(val data: T) : ApiResponse<T>()
    /**
     * Error holds no data; T is only there so it fits ApiResponse<T>.
     */
    data class Error<out T>(val message: String) : ApiResponse<T>()
}
