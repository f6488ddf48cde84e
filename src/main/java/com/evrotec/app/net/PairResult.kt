/*
 * Bundles a device id and its token into one value.
 */
package com.evrotec.app.net

data class PairResult(val deviceId: String, val deviceToken: String)
