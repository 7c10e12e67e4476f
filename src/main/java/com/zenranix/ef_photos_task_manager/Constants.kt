/*
 * Shared string keys: most name entries in the encrypted preferences and the map exchanged with
 * Dart, and STOCK_ID and HANDLER also key worker input and intent extras.
 */
package com.zenranix.ef_photos_task_manager

object Constants {
    const val HANDLER = "handler"
    const val USER_ID = "user_id"
    const val DEVICE_ID = "device_id"
    const val URL = "url"
    const val APP_VERSION = "app_version"
    const val SOCKET_URL = "socket_url"
    const val REQUEST_TIMEOUT = "request_timeout"
    const val LANG = "lang"
    const val TIMER = "timer"
    const val STOCK_ID = "stock_id"
    const val SOCKET_CONNECTED = "socket_connected"
    const val PREFERENCES_NAME = "photos_manager_preferences"
}
