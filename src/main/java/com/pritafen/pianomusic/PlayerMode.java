package com.pritafen.pianomusic;

/**
 * How an episode plays: streamed from the network, or downloaded into the cache first.
 */
public enum PlayerMode { STREAM, DOWNLOAD }
