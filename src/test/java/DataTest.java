/*
 * Tests MenuScreen's data helpers in the running MIDlet: the byte buffer used for the save record,
 * the parser for "key=value" resource tables, the rising-XOR decoder and the ranged resource
 * reader.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataTest
{
    @BeforeClass
    public static void startMidlet()
    {
        // resources are read through the game canvas
        Phone.start();
    }

    @Test
    public void bufferReadsBackAsAStack()
    {
        // Values are pushed into a 16-byte buffer. The rejected 2-byte write still leaves room for
        // the final boolean, so a failed write takes no space.
        MenuScreen.allocBuffer(16);
        assertTrue(MenuScreen.writeBytes(MenuScreen.intsToBytes(new int[] { 7, -300 })));
        assertTrue(MenuScreen.writeBytes(MenuScreen.shortsToBytes(new short[] { -2, 32767 })));
        assertTrue(MenuScreen.writeBytes(MenuScreen.longToBytes(123456789L)));
        assertTrue(MenuScreen.writeBytes(MenuScreen.shortToBytes((short)-5)));
        assertTrue(MenuScreen.writeBytes(MenuScreen.booleanToBytes(true)));
        assertFalse(MenuScreen.writeBytes(new byte[2]));
        assertTrue(MenuScreen.writeBytes(MenuScreen.booleanToBytes(false)));

        // Reads pop values in the reverse of the order they were written, last written first.
        assertFalse(MenuScreen.readBoolean());
        assertTrue(MenuScreen.readBoolean());
        assertEquals(-5, MenuScreen.readShort());
        assertEquals(123456789L, MenuScreen.readInt32());
        assertArrayEquals(new short[] { -2, 32767 }, MenuScreen.readShorts(2));
        assertArrayEquals(new int[] { 7, -300 }, MenuScreen.readInts(2));

        // Once the buffer is empty, single reads give false or 0 and array reads give null.
        assertFalse(MenuScreen.readBoolean());
        assertEquals(0, MenuScreen.readInt16());
        assertEquals(0, MenuScreen.readShort());
        assertEquals(0L, MenuScreen.readInt32());
        assertNull(MenuScreen.readInts(1));
        assertNull(MenuScreen.readShorts(1));
        MenuScreen.resetBuffer();
    }

    @Test
    public void parseTableSplitsRowsAtCrlfAndColumnsAtEquals()
    {
        // The creatures table has four rows of name and number. FOX with 5 is the number that the
        // Sweeper in PlayTest starts from.
        String[][] creatures = MenuScreen.parseTable("creatures", 0);
        assertEquals(4, creatures.length);
        for (int i = 0; i < creatures.length; i++)
        {
            assertEquals(2, creatures[i].length);
        }
        assertArrayEquals(new String[] { "FOX", "5" }, creatures[0]);

        // Empty cells come back as null, and rows keep their own lengths.
        String[][] gaps = MenuScreen.parseTable("gaps", 0);
        assertArrayEquals(new String[] { "A", null, "C" }, gaps[0]);
        assertArrayEquals(new String[] { null, "B" }, gaps[1]);
    }

    @Test
    public void decodeBytesUndoesTheRisingXor()
    {
        // The coded form puts the length in byte 1, the starting key in byte 2 and the payload
        // from byte 3. Each payload byte is XORed with the key plus its position, cut to 8 bits,
        // so by the third byte the key has wrapped past 0xFF to 0x00.
        byte[] payload = "SECRET".getBytes();
        byte[] coded = new byte[payload.length + 3];
        coded[1] = (byte)payload.length;
        coded[2] = (byte)0xFE;
        for (int i = 0; i < payload.length; i++)
        {
            coded[i + 3] = (byte)(payload[i] ^ (0xFE + i));
        }
        assertArrayEquals(payload, MenuScreen.decodeBytes(coded));
        assertNull(MenuScreen.decodeBytes(null));
    }

    @Test
    public void readResourceGivesARangeOrNull()
    {
        // The second and third arguments are the offset and length. A length of 0 reads the whole
        // 37-byte resource, and a missing resource gives null either way.
        assertArrayEquals("5\r\nW".getBytes(), MenuScreen.readResource("creatures", 4, 4));
        assertEquals(37, MenuScreen.readResource("creatures", 0, 0).length);
        assertNull(MenuScreen.readResource("missing", 0, 4));
        assertNull(MenuScreen.readResource("missing", 0, 0));
    }
}
