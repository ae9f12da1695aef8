package app.jalrinia

/**
 * Built by JalriNiaConfig.configure; each later configure call replaces it.
 */
data class JalriNiaCredentials(
    val datasetID: String,
    val jalriNiaURL: String,
    val accessKey: String
)
