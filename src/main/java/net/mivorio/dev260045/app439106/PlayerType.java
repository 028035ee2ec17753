/*
 * Names the single playback mode the screens use: streaming.
 */
package net.mivorio.dev260045.app439106;

/**
 * How the screens play their items: streamed by the audio service.
 */
public enum PlayerType {
    STREAM
}
