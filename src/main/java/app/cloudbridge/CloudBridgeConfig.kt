/*
 * Holds process-wide Cloudbridge settings. configure logs the dataset ID and URL with the access
 * key masked, stores the credentials and creates a new transformed-events list.
 * getTransformedEvents must not run before configure, because the lateinit list would throw.
 */
package app.cloudbridge

import g2.K
import java.net.HttpURLConnection

object CloudBridgeConfig {

    val successCodes: HashSet<Int> = hashSetOf(
        HttpURLConnection.HTTP_OK,
        HttpURLConnection.HTTP_ACCEPTED)
    // 429 is "too many requests"
    val retryCodes: HashSet<Int> = hashSetOf(
        HttpURLConnection.HTTP_UNAVAILABLE,
        HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
        429)

    var credentials: CloudBridgeCredentials? = null
    private lateinit var transformedEvents: MutableList<*>
    var attemptCount: Int = 0

    fun configure(datasetID: String, url: String, accessKey: String) {
        d4.A_2.g(
            K.APP_EVENTS,
            "CAPITransformerWebRequests",
            " \n\nCloudbridge Configured: \n================\ndatasetID: %s\nurl: %s\naccessKey: %s\n\n",
            datasetID,
            url,
            "***")

        credentials = CloudBridgeCredentials(datasetID, url, accessKey)
        // Each configure call starts a new empty list and drops any events gathered before it.
        transformedEvents = ArrayList<MutableList<*>>()

    }

    fun getTransformedEvents(): MutableList<*> {
        return transformedEvents
    }

}
