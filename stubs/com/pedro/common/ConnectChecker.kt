/*
 * Stand-in for RootEncoder's ConnectChecker (not served by the registries here): the stream
 * connection callbacks that RecorderManager implements.
 */
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
