/*
 * Connection phases the screen reacts to; ERROR is a state apart from DISCONNECTED.
 */
package com.dorderel.app.domain.model

enum class VpnState {
    CONNECTED,
    DISCONNECTED,
    CONNECTING,
    DISCONNECTING,
    ERROR,
}
