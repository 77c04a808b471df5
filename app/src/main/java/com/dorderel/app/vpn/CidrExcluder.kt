package com.dorderel.app.vpn

import java.net.InetAddress

/**
 * Computes AllowedIPs CIDR blocks that route everything through the VPN
 * EXCEPT the specified IPs.
 *
 * Algorithm:
 * 1. Start with full tunnel: 0.0.0.0/1 + 128.0.0.0/1
 * 2. For each excluded IP, recursively subdivide the block that contains it
 *    until that IP is no longer in any remaining block.
 */
object CidrExcluder {

    /**
     * Compute AllowedIPs list that routes all traffic through VPN
     * except the given IP addresses.
     *
     * @param excludeIps list of IPv4 addresses to exclude (e.g. ["203.0.113.1", "203.0.113.2"])
     * @return list of CIDR strings for WireGuard AllowedIPs
     */
    fun computeAllowedIps(excludeIps: List<String>): List<String> {
        // Start with full tunnel: 0.0.0.0/1 + 128.0.0.0/1
        var blocks = listOf(
            CidrBlock(0x00000000, 1),   // 0.0.0.0/1
            CidrBlock(0x80000000, 1),   // 128.0.0.0/1
        )

        for (ipStr in excludeIps) {
            // Entries that fail to parse or are not IPv4 are skipped silently, so the result can
            // be the full tunnel. A hostname here is resolved by DNS.
            val ip = ipToLong(ipStr) ?: continue
            // Each new address costs at most 31 blocks: one /1 becomes /2 through /32 siblings. A
            // repeated address matches no block and changes nothing.
            blocks = blocks.flatMap { block ->
                excludeFromBlock(block, ip)
            }
        }

        return blocks.map { it.toString() }
    }

    /**
     * Recursively subdivide [block] until [excludeIp] is not contained
     * in any of the resulting sub-blocks.
     *
     * If [excludeIp] is in [block], split into two halves and recurse.
     * If not in [block], return [block] unchanged.
     * If a /32 contains [excludeIp], return empty (excluded).
     */
    private fun excludeFromBlock(block: CidrBlock, excludeIp: Long): List<CidrBlock> {
        if (!containsIp(block, excludeIp)) {
            return listOf(block)
        }
        // Recursion is at most 31 levels deep because blocks start at /1.
        if (block.prefix == 32) {
            // This /32 is the excluded IP itself - exclude it entirely
            return emptyList()
        }

        val newPrefix = block.prefix + 1
        val left = CidrBlock(block.address, newPrefix)
        val right = CidrBlock(
            block.address + (1L shl (32 - newPrefix)),
            newPrefix,
        )

        // Left before right keeps the blocks in ascending address order.
        return excludeFromBlock(left, excludeIp) + excludeFromBlock(right, excludeIp)
    }

    /**
     * Check if the given IP (as unsigned long) falls within [block].
     */
    private fun containsIp(block: CidrBlock, ip: Long): Boolean {
        // For example, /24 gives mask 0xFFFFFF00. The Long keeps the 32-bit mask unsigned.
        val mask = if (block.prefix == 0) 0L
        else (0xFFFFFFFFL shl (32 - block.prefix)) and 0xFFFFFFFFL
        return (ip and mask) == (block.address and mask)
    }

    /**
     * Convert an IPv4 address string to a 32-bit unsigned long.
     */
    private fun ipToLong(ip: String): Long? {
        return try {
            val bytes = InetAddress.getByName(ip).address
            // IPv6 gives 16 bytes. Masking with 0xFF undoes signed bytes, e.g. 203 read as -53.
            if (bytes.size != 4) return null
            ((bytes[0].toLong() and 0xFF) shl 24) or
                ((bytes[1].toLong() and 0xFF) shl 16) or
                ((bytes[2].toLong() and 0xFF) shl 8) or
                (bytes[3].toLong() and 0xFF)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Represents a CIDR block by its base address (as unsigned long)
     * and prefix length.
     */
    data class CidrBlock(val address: Long, val prefix: Int) {

        /**
         * Format as CIDR string, e.g. "10.20.30.0/24"
         */
        override fun toString(): String {
            val b1 = (address shr 24) and 0xFF
            val b2 = (address shr 16) and 0xFF
            val b3 = (address shr 8) and 0xFF
            val b4 = address and 0xFF
            return "$b1.$b2.$b3.$b4/$prefix"
        }
    }
}
