/*
 * Checks CRC16.calculateCRC16 against a known check value and against the CRC carried in a GT06
 * login frame, with the two result bytes compared high byte first.
 */
package co.pellavio.ontracktrackables.util;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CRC16Test {

    @Test
    public void givesTheX25CheckValue() {
        // CRC-16/X-25 of "123456789" is 0x906E.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x6E}, CRC16.calculateCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void matchesTheCrcOfAGt06LoginFrame() {
        // 78 78 | 0D 01 01 23 45 67 89 01 23 45 00 01 | 8C DD | 0D 0A: the CRC covers length to serial.
        byte[] frame = Convertions.hexStringToByteArray("78780D01012345678901234500018CDD0D0A");
        // Bytes 2 to 13: after the two start bytes, up to the CRC.
        byte[] body = Arrays.copyOfRange(frame, 2, 14);
        // Bytes 14 and 15 of the frame hold the CRC that the body must produce.
        assertArrayEquals(Arrays.copyOfRange(frame, 14, 16), CRC16.calculateCRC16(body));
    }
}
