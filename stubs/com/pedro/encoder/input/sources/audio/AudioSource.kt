/*
 * Stand-in for RootEncoder's audio sources (not served here). The microphone is a device and is
 * not rebuilt: these only tell the stand-in stream whether audio is captured.
 */
package com.pedro.encoder.input.sources.audio

abstract class AudioSource(val capturesAudio: Boolean)

class MicrophoneSource : AudioSource(true)

class NoAudioSource : AudioSource(false)
