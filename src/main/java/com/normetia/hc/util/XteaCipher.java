/*
 * Encrypts or decrypts one 8-byte block with 32 rounds of the TEA round function, using four
 * 32-bit key words held in static fields. Each 32-bit value lives in a long and is masked after
 * every add or shift, so it wraps like an unsigned int. The block's bytes are read as two
 * little-endian words and written back the same way. The key words keep their initial values until
 * an instance calls initKeys, which loads them from keyBytes. The keys are static, so every caller
 * shares them.
 */
package com.normetia.hc.util;

public
class XteaCipher {
    // Tiny Encryption Algorithm (TEA) block cipher
    private static long uint32Mask = 0xffffffffL; // 32 bit mask

    private static long lowByteMask = 0xffL; // low order byte mask

    private static long byte1Mask = 0xff00L; // second byte

    private static long byte2Mask = 0xff0000L; // third byte

    private static long byte3Mask = 0xff000000L; // fourth byte

    private static long delta = 0x9e3779b9L; // a key schedule constant

    private static long key0 = 0; // 4 32 bit keys

    private static long key1 = 0;

    private static long key2 = 0;

    private static long key3 = 0;

    private static int rounds = 32; // number of cipher cycles

    private static byte[] keyBytes = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    public XteaCipher() {

    }

    /**
     * Keeps only the low 32 bits, so 0x100000005L becomes 5.
     */
    private static long toUint32(long val) {
        return ((val) & uint32Mask);
    }

    /**
     * Splits a value into big-endian bytes. A count of 4 turns 0x11223344 into {0x11, 0x22, 0x33,
     * 0x44}, and any other count gives 8 bytes.
     */
    private static byte[] longToBytes(long v, int byteCount) {
        byte[] result;
        byte fourthByte = (byte) ((v & byte3Mask) >> 24);
        byte thirdByte = (byte) ((v & byte2Mask) >> 16);
        byte secondByte = (byte) ((v & byte1Mask) >> 8);
        byte firstByte = (byte) (v & lowByteMask);
        if (byteCount == 4)
            result = new byte[] { fourthByte, thirdByte, secondByte, firstByte };
        else
            result = new byte[] { (byte) (v >> 56),
                    (byte) ((v >> 48) & lowByteMask),
                    (byte) ((v >> 40) & lowByteMask),
                    (byte) ((v >> 32) & lowByteMask), fourthByte, thirdByte,
                    secondByte, firstByte };
        return result;
    }

    public static byte[] encrypt(byte[] mByteArray) {
        // The input needs at least 8 bytes, and shorter arrays throw
        // ArrayIndexOutOfBoundsException. The indices are reversed so that byte 0 is least
        // significant: bytes {0x44, 0x33, 0x22, 0x11} give v0 = 0x11223344. Bytes past index 7 are
        // ignored.
        long v0 = bytesToLong(new byte[] { mByteArray[3], mByteArray[2], mByteArray[1], mByteArray[0] });

        long v1 = bytesToLong(new byte[] { mByteArray[7], mByteArray[6], mByteArray[5], mByteArray[4]});

        long sum = 0;
        long i; // set up
        for (i = 0; i < rounds; i++) { // basic cycle start
            // The round sum advances by delta before each round. decrypt reverses this by
            // subtracting delta after each round.
            sum = toUint32(sum + delta);
            // v1 is masked and therefore non-negative, so v1 >> 5 brings in zero bits the way an
            // unsigned shift would.
            v0 =  toUint32(v0 + toUint32((toUint32((toUint32(v1 << 4) + key0)) ^
                    (toUint32( v1 + sum )) ^
                    (toUint32((v1 >> 5) + key1)))));
            v1 =  toUint32( v1 + toUint32((toUint32((toUint32(v0 << 4) + key2)) ^
                    (toUint32(v0 + sum)) ^
                    (toUint32((v0 >> 5) + key3)))));
        } // end cycle

        byte[] vals0 = longToBytes(v0, 4);
        byte[] vals1 = longToBytes(v1, 4);

        // Reversing longToBytes' big-endian output writes each word back little-endian, mirroring
        // how the words were read.
        return new byte[] { vals0[3], vals0[2], vals0[1], vals0[0], vals1[3],
                vals1[2], vals1[1], vals1[0] };

    }

    public static byte[] decrypt (byte[] encryptedByteArray) {
        long v0 = bytesToLong(new byte[] { encryptedByteArray[3], encryptedByteArray[2], encryptedByteArray[1], encryptedByteArray[0] });
        long v1 = bytesToLong(new byte[] { encryptedByteArray[7], encryptedByteArray[6], encryptedByteArray[5], encryptedByteArray[4] });
                long i; // set up
        long sum = 0xc6ef3720L; // delta * 32 remainder
        // basic cycle start
        for (i = 0; i < rounds; i++) {
            // Each round undoes v1 before v0, the reverse of encrypt's order. With the same keys,
            // decrypt(encrypt(b)) gives back the first 8 bytes of b.
            v1 =  toUint32(v1 - toUint32((toUint32((toUint32(v0 << 4) + key2)) ^
                    (toUint32(v0 + sum)) ^
                    (toUint32((v0 >> 5) + key3)))));
            v0 =  toUint32(v0 - toUint32((toUint32((toUint32(v1 << 4) + key0)) ^
                    (toUint32(v1 + sum )) ^
                    (toUint32((v1 >> 5) + key1)))));
            sum = toUint32(sum - delta);
        } // end cycle

        byte[] vals0 = longToBytes(v0, 4);
        byte[] vals1 = longToBytes(v1, 4);

        return new byte[] { vals0[3], vals0[2], vals0[1], vals0[0], vals1[3],
                vals1[2], vals1[1], vals1[0] };

    }

    /**
     * Masking each shifted byte discards sign extension. Byte 0xFF shifted left 24 is a negative
     * int, and the mask keeps only 0xFF000000. A trailing byte of -1 becomes 255.
     */
    private static long bytesToLong(byte[] bytes) {
        return ((((bytes[0] << 24)) & byte3Mask) +
                (((bytes[1] << 16)) & byte2Mask) +
                (((bytes[2] << 8)) & byte1Mask) +
                (((bytes[3])) & lowByteMask));
    }

    /**
     * Reads each key word big-endian from four consecutive keyBytes, bytes 0 to 3 for key0.
     * Because this sets static fields, the keys change for every caller, and only calls to encrypt
     * or decrypt made afterwards use them.
     */
    public boolean initKeys() {
        // check key length
        if (keyBytes.length != 16) {
            return false;
        }
        key0 = bytesToLong(new byte[] { keyBytes[0], keyBytes[1], keyBytes[2], keyBytes[3] });
        key1 = bytesToLong(new byte[] { keyBytes[4], keyBytes[5], keyBytes[6], keyBytes[7] });
        key2 = bytesToLong(new byte[] { keyBytes[8], keyBytes[9], keyBytes[10], keyBytes[11] });
        key3 = bytesToLong(new byte[] { keyBytes[12], keyBytes[13], keyBytes[14], keyBytes[15] });
        return true;
    }

}
