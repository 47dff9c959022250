/*
 * Wraps an SSL socket factory from a TLSv1.2 context so that each socket it creates is limited to
 * TLS 1.2. Every createSocket overload forwards its arguments to the delegate and passes the
 * result through enableTls12 before returning it. The cipher-suite queries read straight from the
 * delegate.
 */
package com.syvonix.lib.applet.net

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * An SSL socket factory that turns TLS 1.2 on (old Android versions have it off by default).
 */
class Tls12SocketFactory : SSLSocketFactory() {

    /**
     * init(null, null, null) uses the platform's default key managers, trust managers and random
     * source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLSv1.2").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls12(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * A socket that is not an SSLSocket is returned unchanged. An SSLSocket has its enabled
     * protocols replaced by TLSv1.2 alone, which turns off every other protocol.
     */
    private fun enableTls12(socket: Socket): Socket {
        (socket as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.2")
        return socket
    }
}
