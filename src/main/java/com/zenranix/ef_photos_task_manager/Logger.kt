/*
 * Single logging call used across the plugin, taking one message.
 */
package com.zenranix.ef_photos_task_manager

object Logger {
    private const val tag = "EFPhotosTaskManager (Android)"

    fun log(text: String) {
    }
}
