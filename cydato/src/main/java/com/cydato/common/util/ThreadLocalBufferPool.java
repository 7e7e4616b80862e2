package com.cydato.common.util;

import java.nio.ByteBuffer;

/**
 * Thread-local ByteBuffer pool for reducing allocator contention.
 * Each thread maintains its own reusable buffer,
 * avoiding heap allocation on every request.
 */
public final class ThreadLocalBufferPool {

    private static final int INITIAL_CAPACITY = 64 * 1024; // 64 KB

    private static final ThreadLocal<ByteBuffer> BUFFER =
        ThreadLocal.withInitial(() -> ByteBuffer.allocate(INITIAL_CAPACITY));

    private ThreadLocalBufferPool() {}

    /**
     * Get a cleared ByteBuffer of at least the requested minimum capacity.
     * If the thread-local buffer is too small, it is expanded (power-of-2 size).
     */
    public static ByteBuffer acquire(int minCapacity) {
        ByteBuffer buf = BUFFER.get();
        if (buf.capacity() < minCapacity) {
            // Rounds up to the next power of two: 100000 gives 131072, and 131072 stays 131072.
            int newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
            // Covers the shift overflowing to a negative value for requests above 2^30.
            if (newCapacity < minCapacity) newCapacity = minCapacity;
            buf = ByteBuffer.allocate(newCapacity);
            BUFFER.set(buf);
        }
        // clear resets position and limit only; bytes from earlier use remain in the buffer.
        buf.clear();
        return buf;
    }

    /**
     * Free the thread-local buffer of the calling thread.
     */
    public static void release() {
        BUFFER.remove();
    }
}
