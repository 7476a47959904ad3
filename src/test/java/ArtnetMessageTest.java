/*
 * Checks that a new ArtnetMessage lays out the Art-Net header, its opcode, the shared sequence
 * number, a big-endian word and the given bytes, and that building it advances that sequence
 * counter by one. It also checks that Add drops any value that would not fit whole in the
 * 1500-byte buffer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ArtnetMessageTest {

	@Test
	public void GeneralMessageLayoutAndFullBuffer() {
		byte seq = ArtnetMessage.sSeqNum;
		byte[] version = {1, 2, 3, 4, 5, 6, 7, 8};
		ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpModuleDload, (short)0x0102, version);

		byte[] expected = {'A', 'r', 't', '-', 'N', 'e', 't', 0, 0x0B, 0x1A, 0, 0, seq, 0, 0x01, 0x02,
							1, 2, 3, 4, 5, 6, 7, 8};
		assertArrayEquals(expected, Arrays.copyOf(msg.mBuffer, msg.mSize));
		assertEquals(seq + 1, ArtnetMessage.sSeqNum);

		//  fill to one byte short of the buffer: a word no longer fits, a byte does, then nothing
		msg.Add(new byte[1475], 1475);
		// The 16 header bytes plus 8 version bytes plus 1475 make 1499, so a two-byte word no
		// longer fits, but one byte still does.
		assertEquals(1499, msg.mSize);
		msg.Add((short)0x0909);
		assertEquals(1499, msg.mSize);
		msg.Add((byte)9);
		msg.Add((byte)10);
		assertEquals(1500, msg.mSize);
		assertEquals(9, msg.mBuffer[1499]);
	}

}
