/*
 * Builds a CommunicationConfigImpl from an optional settings map by feeding the keys it recognises
 * into a NetworkOptionsImpl builder. A null map leaves every builder default in place.
 */
package es.zaltaren.sdk.configuration.mapping

import es.zaltaren.sdk.communication.CommunicationConfigImpl
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl

object CommunicationConfigFactory {

    @JvmStatic
    fun create(settingsHashMap: Map<String, Any>?): CommunicationConfigImpl {
        val builder = NetworkOptionsImpl.Builder()
        settingsHashMap?.let {
            if (it.containsKey("preload_images")) {
                val preloadImages = it["preload_images"]
                if (preloadImages != null) {
                    // The value must be a Boolean; any other type throws here.
                    builder.setPreloadImages(preloadImages as Boolean)
                }
            }

            // The flags are checked in the order force_download, server_first, cache_first, and
            // the first true one wins, so server_first and cache_first both true give
            // SERVER_FIRST. A key that is present with a value that is not a Boolean throws.
            val cacheStrategy = if (it.containsKey("force_download") && (it["force_download"] as Boolean)) {
                NetworkOptions.CacheStrategy.IGNORE_CACHE
            } else if (it.containsKey("server_first") && (it["server_first"] as Boolean)) {
                NetworkOptions.CacheStrategy.SERVER_FIRST
            } else if (it.containsKey("cache_first") && (it["cache_first"] as Boolean)) {
                NetworkOptions.CacheStrategy.CACHE_FIRST
            } else {
                // Default when no strategy flag is enabled
                NetworkOptions.CacheStrategy.TIMED_CACHE
            }

            builder.setCacheStrategy(cacheStrategy)
        }
        return CommunicationConfigImpl(builder.build())
    }
}
