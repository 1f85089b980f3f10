/*
 * Sizes are counts of values, not bytes: a float takes 4 bytes and a short 2, so
 * createFloatBuffer(8) allocates 32 bytes. The returned buffer starts at position 0 with capacity
 * n.
 */
package com.stealthcopter.nexusshared;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Makes the buffers handed to GL: direct and in the platform's byte order, as the GL pointer
 * calls need. Each holds n values.
 */
public final class BufferFactory {

    private BufferFactory() {
    }

    public static FloatBuffer createFloatBuffer(int n) {
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static ShortBuffer createShortBuffer(int n) {
        return ByteBuffer.allocateDirect(n * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    }
}
