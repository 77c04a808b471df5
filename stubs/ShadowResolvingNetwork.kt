/*
 * Part of the Android host (Robolectric): Network.getAllByName has no implementation here, so
 * this shadow (robolectric.properties) resolves through the JVM, which reads stubs/hosts.
 */
package com.dorderel.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowResolvingNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
