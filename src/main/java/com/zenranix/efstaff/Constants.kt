/*
 * Holds the two key strings that MainActivity returns on api_key-channel.
 */
package com.zenranix.efstaff

class Constants(){
    companion object {
        const val apiV2Key = "YOUR_API_V2_KEY"
        const val opsKey = "YOUR_OPS_KEY"
    }
}
