/*
 * Holds a dataset id, a service URL and an access key together.
 */
package app.cloudbridge

data class CloudBridgeCredentials(
    val datasetID: String,
    val cloudBridgeURL: String,
    val accessKey: String
)
