/*
 * Converts long, int and short values to byte arrays and back, in two byte orders chosen by an int
 * flag. Going by the code, LITTLE_ENDIAN (0) puts the most significant byte at index 0, while
 * BIG_ENDIAN (1) puts the least significant byte first. Any flag other than 0 takes the BIG_ENDIAN
 * path. For one flag, each getBytes overload and the matching byteTo method are inverses.
 */
package dag.reader.base;

public class Converter {
    static final int LITTLE_ENDIAN = 0;
    static final int BIG_ENDIAN = 1;

    /**
     * Shifting right by 8 after each byte walks from the least significant byte upward. The sign
     * bits brought in by >>= never reach the output, since only the low 8 bits are stored each
     * step.
     */
    public static byte[] getBytes(long data, int endian) {
        byte[] bytes = new byte[8];
        if (endian == Converter.LITTLE_ENDIAN) {
            for (int i = 7; i >= 0; i--) {
                bytes[i] = (byte) (data & 0xffL);
                data >>= 8;
            }
        } else {
            for (int i = 0; i < 8; i++) {
                bytes[i] = (byte) (data & 0xffL);
                data >>= 8;
            }
        }

        return bytes;
    }

    /**
     * Example: 0x01020304 with LITTLE_ENDIAN gives {1,2,3,4}, and with BIG_ENDIAN gives {4,3,2,1}.
     */
    public static byte[] getBytes(int data, int endian) {
        byte[] bytes = new byte[4];
        if (endian == Converter.LITTLE_ENDIAN) {
            for (int i = 3; i >= 0; i--) {
                bytes[i] = (byte) (data & 0xff);
                data >>= 8;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                bytes[i] = (byte) (data & 0xff);
                data >>= 8;
            }
        }

        return bytes;
    }

    /**
     * Returns 2 bytes, as byteToShort reads them: (short)-2 with LITTLE_ENDIAN gives {0xFF, 0xFE}.
     */
    public static byte[] getBytes(short data, int endian) {
        byte[] bytes = new byte[2];
        if (endian == Converter.LITTLE_ENDIAN) {
            for (int i = 1; i >= 0; i--) {
                bytes[i] = (byte) (data & 0xff);
                data >>= 8;
            }
        } else {
            for (int i = 0; i < 2; i++) {
                bytes[i] = (byte) (data & 0xff);
                data >>= 8;
            }
        }

        return bytes;
    }

    /**
     * Needs b.length >= 8. LITTLE_ENDIAN treats b[0] as the highest byte, as getBytes writes it:
     * {0,0,0,0,0,0,0,1} gives 1.
     */
    public static long byteToLong(byte[] b, int endian) {
        // Masking with 0xff stops sign extension: byte 0xFF would otherwise become -1 and set
        // every higher bit of the result.
        long i0 = b[0] & 0xff;
        long i1 = b[1] & 0xff;
        long i2 = b[2] & 0xff;
        long i3 = b[3] & 0xff;
        long i4 = b[4] & 0xff;
        long i5 = b[5] & 0xff;
        long i6 = b[6] & 0xff;
        long i7 = b[7] & 0xff;

        if (endian == Converter.LITTLE_ENDIAN) {
            return (i0 << 56) | (i1 << 48) | (i2 << 40) | (i3 << 32) | (i4 << 24) | (i5 << 16) | (i6 << 8) | i7;
        }

        return i0 | (i1 << 8) | (i2 << 16) | (i3 << 24) | (i4 << 32) | (i5 << 40) | (i6 << 48) | (i7 << 56);
    }

    /**
     * Needs b.length >= 4. Example: {1,2,3,4} gives 0x01020304 with LITTLE_ENDIAN and 0x04030201
     * with BIG_ENDIAN.
     */
    public static int byteToInt(byte[] b, int endian) {
        int i0 = b[0] & 0xff;
        int i1 = b[1] & 0xff;
        int i2 = b[2] & 0xff;
        int i3 = b[3] & 0xff;
        if (endian == Converter.LITTLE_ENDIAN) {
            return (i0 << 24) | (i1 << 16) | (i2 << 8) | i3;
        }

        return i0 | (i1 << 8) | (i2 << 16) | (i3 << 24);
    }

    public static short byteToShort(byte[] b, int endian) {
        short i0 = (short) (b[0] & 0xff);
        short i1 = (short) (b[1] & 0xff);

        if (endian == Converter.LITTLE_ENDIAN) {
            return (short) ((i0 << 8) | i1);
        }

        // The final cast restores the sign: BIG_ENDIAN {0xFE,0xFF} gives 0xFFFE, which is -2 as a
        // short.
        return (short) (i0 | (i1 << 8));
    }
}
