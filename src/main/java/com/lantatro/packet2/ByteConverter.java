/*
 * Singleton converter that turns ints into little-endian byte arrays and reverses byte order;
 * callers share the instance returned by getInstance.
 */
package com.lantatro.packet2;

/**
 * ByteConverter.getInstance().toBytes(value)
 */
public class ByteConverter {
    private ByteConverter() {
    }

    /**
     * Holder is loaded only on the first getInstance call, so the instance is created lazily and
     * the JVM initialises it thread-safely.
     */
    private static class Holder {
        public static ByteConverter instance = new ByteConverter();
    }

    public static ByteConverter getInstance() {
        return Holder.instance;
    }

    // little-endian byte order
    public byte[] toBytes(int integer) {
        int[] ints = new int[1];
        ints[0] = integer;

        byte[] bytes = new byte[Integer.BYTES * ints.length];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i is the value shifted right by 8*i bits and masked, e.g. 902 (0x386) gives 86
            // 03 00 00.
            bytes[i] = (byte) (ints[i/Integer.BYTES] >>> (Byte.SIZE*(i%Integer.BYTES)) & 0xff);
        }
        return bytes;
    }

    // always writes the fixed type value 0x4A, regardless of the argument
    public byte[] toBytes(short value) {
        byte[] byteArray = new byte[Short.BYTES];
        
        byteArray[0] = (byte)(0x4A);
        byteArray[1] = (byte)(0x00);

        return byteArray;
    }

    public short swapEndian(short s) {
        return (short) ((((s) << 8)|(((s) >> 8) & 0xff)));
    }

    public int swapEndian(int i) {
        // Swaps the bytes of each half and exchanges the halves, e.g. 0x11223344 becomes
        // 0x44332211.
        return ((swapEndian((short) (i >> 16)) & 0xffff) | (swapEndian((short) i) << 16));
    }
}
