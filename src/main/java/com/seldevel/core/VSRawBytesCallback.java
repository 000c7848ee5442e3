package com.seldevel.core;

/**
 * Receiver of raw frame bytes from a frame's output.
 */
public interface VSRawBytesCallback {
}
