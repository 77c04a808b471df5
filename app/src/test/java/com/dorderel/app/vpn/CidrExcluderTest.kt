/*
 * Checks that computeAllowedIps returns CIDR blocks that tile the whole IPv4 space except the
 * excluded addresses. It also checks that entries that aren't IPv4, and repeated entries, are
 * ignored.
 */
package com.dorderel.app.vpn

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class CidrExcluderTest {
    /**
     * Packs the four address bytes into an unsigned value; masking with 0xFF stops a negative byte
     * such as -1 from sign-extending, so it adds 255.
     */
    private fun toLong(ip: String) =
        InetAddress.getByName(ip).address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    @Test
    fun coversAllOfIpv4ButTheExcludedAddresses() {
        val excluded = listOf("203.0.113.7", "10.0.0.1", "203.0.113.8").map(::toLong).toSet()
        val blocks = CidrExcluder.computeAllowedIps(listOf("203.0.113.7", "10.0.0.1", "203.0.113.8"))
            .map { it.split("/") }
            .map { (ip, prefix) -> toLong(ip) to (1L shl (32 - prefix.toInt())) }
            .sortedBy { it.first }
        // Walking the blocks in order, each starts where the last ended, but for an excluded address.
        var next = 0L
        for ((start, size) in blocks) {
            while (next in excluded) next++
            assertEquals(next, start)
            next = start + size
        }
        // The last block must end at 2^32, the top of the IPv4 space.
        assertEquals(1L shl 32, next)
    }

    @Test
    fun entriesThatAreNotIpv4AndRepeatsChangeNothing() {
        assertEquals(listOf("0.0.0.0/1", "128.0.0.0/1"),
            CidrExcluder.computeAllowedIps(listOf("::1", "2001:db8::1", "999.1.1.1")))
        assertEquals(CidrExcluder.computeAllowedIps(listOf("203.0.113.7")),
            CidrExcluder.computeAllowedIps(listOf("203.0.113.7", "203.0.113.7")))
    }
}
