// Stand-in for the update host that RemoteUpdater downloads from, for the tests and the example: an
// HTTPS server on the loopback address and a free port that serves the bytes of the files in a folder
// under /counter-download/<name>, and 404 for anything else. Its certificate, in the keystore that the
// test JVM trusts (stubs/updates.p12), names updates.example; stubs/hosts resolves that to 127.0.0.1.
package cz.miratro.counter.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateHost(private val folder: File) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val file = File(folder, path.removePrefix("/counter-download/"))
            if (path.startsWith("/counter-download/") && file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    fun url(name: String) = "https://updates.example:${server.address.port}/counter-download/$name"

    override fun close() = server.stop(0)
}
