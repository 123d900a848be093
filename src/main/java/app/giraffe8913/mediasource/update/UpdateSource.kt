package app.giraffe8913.mediasource.update

/**
 * Source degli aggiornamenti self-hosted. [baseUrl]+[token] servono a
 * costruire gli endpoint autenticati del manifest, oppure [manifestPath] è
 * un manifest su HTTPS pubblico.
 */
data class UpdateSource(
    val baseUrl: String,
    val token: String,
    val manifestPath: String,
) {
    /** Il sorgente è un URL HTTPS già pronto: niente token/base necessari. */
    val direct: Boolean get() = manifestPath.startsWith("https://")

    /**
     * Utilizzabile solo se è una URL HTTPS pubblica da sola, oppure una
     * sorgente autenticata completa (https + token + percorso relativo).
     */
    val ready: Boolean get() = direct ||
        (baseUrl.startsWith("https://") && token.isNotBlank() && manifestPath.startsWith("/"))
}
