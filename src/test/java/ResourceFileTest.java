import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ResourceFileTest {
	// GameCore's reading of the shipped resource file: its little-endian header and entry table,
	// the entry types it passes on, and entries that read the same each time.
	@Test
	public void headerEntryTypesAndEntries() throws Exception {
		GameCore.loadResources("/img.dat");
		assertEquals(1570, GameCore.dataSize);
		assertEquals(9, GameCore.entryCount);
		assertEquals(-3, GameCore.getEntryType(0));
		assertEquals(-4, GameCore.getEntryType(1));
		assertEquals(-2, GameCore.getEntryType(2));
		// An entry of type -2 reads as null.
		assertNull(GameCore.readEntry(2));

		byte[] screen = GameCore.readEntry(7);
		// The entry starts with the PNG signature.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(screen, 4));
		assertArrayEquals(screen, GameCore.readEntry(7));
		// currentSize is the size of the last entry read.
		assertEquals(GameCore.readEntry(1).length, GameCore.currentSize);

		GameCore.entryTypes[3] = 5;
		GameCore.entryTypes[4] = -5;
		// Both 5 and -5 read as type 1, and such an entry reads as null.
		assertEquals(1, GameCore.getEntryType(3));
		assertEquals(1, GameCore.getEntryType(4));
		assertNull(GameCore.readEntry(3));
	}
}
