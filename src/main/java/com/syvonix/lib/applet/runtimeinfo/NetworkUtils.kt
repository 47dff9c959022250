package com.syvonix.lib.applet.runtimeinfo

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The device's own addresses, read from its network interfaces; null when there is none.
 */
object NetworkUtils {

    /**
     * The first IPv4 address of an interface that is up and not the loopback.
     */
    @JvmStatic
    fun getIpAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    } catch (e: Exception) {
        null
    }

    /**
     * The hardware address of wlan0 as aa:bb:cc:dd:ee:ff.
     */
    @JvmStatic
    fun getMacAddress(): String? = try {
        NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { String.format("%02x", it) }
    } catch (e: Exception) {
        null
    }
}
