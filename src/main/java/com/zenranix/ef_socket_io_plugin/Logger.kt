/*
 * Discards every message, since log has an empty body.
 */
package com.zenranix.ef_socket_io_plugin

object Logger {
    fun log(text: String) {
    }
}
