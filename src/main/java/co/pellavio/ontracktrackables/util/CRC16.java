package co.pellavio.ontracktrackables.util;

/**
 * The CRC that GT06 frames carry: CRC-16/X-25 (CRC-ITU), the reflected polynomial 0x8408 with
 * initial value 0xFFFF and the result inverted.
 */
public class CRC16 {

    /**
     * Returns the CRC of data as two bytes, high byte first, the order they take in the frame.
     * Example: the bytes 05 01 00 01 give D9 DC.
     */
    public static byte[] calculateCRC16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        crc = ~crc & 0xFFFF;
        return new byte[]{(byte) (crc >>> 8), (byte) crc};
    }
}
