/*
 * Defines a data repository contract of suspending calls for the server, token, dashboards,
 * dynamic views and weather, with blocking wrappers that run several of them through runBlocking.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.DynamicViewReport
import gr.dorbeno.sfa.data.api.entities.WeatherInfo
import kotlinx.coroutines.runBlocking

interface IDataRepository : IRepository {

    /**
     * Read-write flag each implementation must hold; nothing in this interface reads it.
     */
    var exVanUse: Boolean

    suspend fun copyDatabase(): String

    suspend fun pingServer(): Boolean

    suspend fun refreshToken(force: Boolean = false): String?

    @Deprecated("Support function to login synchronously, use plain login",
        ReplaceWith("runBlocking { login(userName, password) }"))
    /**
     * Unlike the other blocking variants it has no default body, so each implementation supplies
     * it.
     */
    fun loginSync(userName: String, password: String): String

    @Deprecated("Support method, to be removed in favor of pingServer",
        ReplaceWith("runBlocking { pingServer() }"))
    fun pingServerSync(): Boolean = runBlocking { pingServer() }

    @Deprecated("Support method, to be removed in favor of refreshToken",
        ReplaceWith("runBlocking { refreshToken(force) }"))
    /**
     * Blocks the calling thread until refreshToken returns, passing force through and returning
     * its result unchanged.
     */
    fun refreshTokenSync(force: Boolean = false): String? = runBlocking {
        refreshToken(
            force
        )
    }

    suspend fun getDashboardsForEntity(entity: String): Result<Map<String, String>>

    /**
     * Declared so Java callers see the InterruptedException runBlocking throws when the waiting
     * thread is interrupted.
     */
    @Throws(InterruptedException::class)
    fun getDashboardsForEntitySync(entity: String): Result<Map<String, String>> =
        runBlocking { getDashboardsForEntity(entity) }

    suspend fun getDynamicViewForEntity(root: String, entity: String): Result<List<DynamicViewReport>>

    suspend fun getWeatherInfo(lat: String, lng: String): Result<WeatherInfo>

    @Deprecated(
        "Support method, to be removed in favor of getWeatherInfo",
        ReplaceWith("runBlocking { getWeatherInfo(lat, lng) }")
    )
    fun getWeatherInfoSync(lat: String, lng: String): Result<WeatherInfo> =
        runBlocking { getWeatherInfo(lat, lng) }
}
