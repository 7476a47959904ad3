/*
 * Drives a real LumLoader through its Swing fields, running clicks and field changes on the event
 * thread with invokeAndWait. Each test builds its own loader, and Close disposes of it afterwards.
 * One test binds a UDP socket on the Art-Net port of loopback to act as the device. Receive
 * decodes the captured messages with big-endian ByteBuffer reads at fixed offsets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//  Runs LumLoader as main starts it, from the project's root (config.txt, stubs/sample.lm).

public class LumLoaderTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	LumLoader mLoader;

	@After
	public void Close() {
		mLoader.dispose();
	}

	@Test
	public void StartListsDevicesAndShowsFirstVersion() {
		mLoader = new LumLoader();
		assertEquals(1, mLoader.mFileChoice.getItemCount());
		assertEquals("1-Sample", mLoader.mFileChoice.getItemAt(0));
		assertEquals(" Device:  Sample", mLoader.mDeviceTypeLabel.getText());
		assertEquals(" Version: 12/11/2026", mLoader.mVersionLabel.getText());
		assertTrue(mLoader.mFileValid);
	}

	@Test
	public void ChoosingBadOrMissingFileLeavesDownloadOff() throws Exception {
		mLoader = new LumLoader();
		File bad = mFolder.newFile("bad.lm");
		// Only six bytes, which the assertions below expect the loader to reject.
		Files.write(bad.toPath(), new byte[] {(byte)0xA0, 0x07, 12, 11, 126, 1});
		String sample = mLoader.mFileName[0];
		String[] names = {bad.getPath(), new File(mFolder.getRoot(), "missing.lm").getPath()};

		for (String name : names) {
			SwingUtilities.invokeAndWait(() -> {
				mLoader.mFileName[0] = sample;		//  back to the valid sample first
				mLoader.ValidateFile(0);
				mLoader.mFileName[0] = name;
				mLoader.mFileChoice.setSelectedIndex(0);
				mLoader.mStartButton.doClick();
			});
			// A rejected file must leave mFileValid false and no current block, showing that the
			// click started no download.
			assertFalse(name, mLoader.mFileValid);
			assertEquals(name, 0, mLoader.mCurrentBlock);
		}
	}

	@Test
	public void DownloadSendsStartFlushBlocksFlush() throws Exception {
		// Binding the Art-Net port on loopback lets this socket catch what the loader sends. The
		// 10-second timeout makes receive throw rather than hang if a message never comes.
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", ArtnetMessage.kArtnetPort))) {
			device.setSoTimeout(10000);
			mLoader = new LumLoader();
			SwingUtilities.invokeAndWait(() -> {
				mLoader.mStartButton.doClick();
				mLoader.mStartButton.doClick();		//  in progress: sends nothing
			});
			assertFalse(mLoader.mFileChoice.isEnabled());	//  no other choice mid-download

			ByteBuffer msg = Receive(device);
			assertEquals(5, msg.get(18));			//  start download: device type, version
			assertEquals(1, msg.getShort(26));
			assertEquals(12, msg.get(28));
			assertEquals(2, Receive(device).get(18));	//  flush

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The sample file arrives as blocks 1 to 3, each carrying a total of 3, and the data
			// joined in order must equal the file.
			for (short block = 1; block <= 3; block++) {
				msg = Receive(device);
				assertEquals(8, msg.get(18));
				assertEquals(block, msg.getShort(26));
				assertEquals(3, msg.getShort(28));
				// The word at offset 24 counts the four bytes of block number and total ahead of
				// the data at offset 30, so the data length is that word minus 4.
				data.write(msg.array(), 30, msg.getShort(24) - 4);
			}
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/sample.lm")), data.toByteArray());
			assertEquals(2, Receive(device).get(18));	//  flush

			// An empty task waits until the event thread has handled the completion, so the log
			// and the enabled state can be read.
			SwingUtilities.invokeAndWait(() -> {});
			String log = mLoader.mLog.getText();
			assertTrue(log, log.contains(": Initiate Download - Sample\n"));
			assertTrue(log, log.contains(": Download Complete - 3 blocks\n"));
			assertTrue(mLoader.mFileChoice.isEnabled());
		}
	}

	@Test
	public void FileOfWholeBlocksCountsNoExtraBlock() throws Exception {
		mLoader = new LumLoader();
		File whole = mFolder.newFile("whole.lm");
		byte[] data = new byte[1000];
		data[0] = (byte)0xA0;
		data[1] = 0x06;
		// The year byte is read unsigned and added to 1900, so 128 gives 2028, and the zero day
		// and month bytes show as 0/0.
		data[4] = (byte)128;					//  year 2028: above a signed byte
		Files.write(whole.toPath(), data);
		SwingUtilities.invokeAndWait(() -> {
			mLoader.mFileName[0] = whole.getPath();
			mLoader.mFileChoice.setSelectedIndex(0);
			mLoader.mStartButton.doClick();
			mLoader.mRepeatTimer.stop();			//  no flush or blocks after the test
		});
		// Exactly 1000 bytes must count as two whole blocks with no empty third one.
		assertEquals(2, mLoader.mTotalBlocks);
		assertEquals(" Version: 0/0/2028", mLoader.mVersionLabel.getText());
	}

	@Test
	public void FailedBlockReadStopsDownload() throws Exception {
		mLoader = new LumLoader();
		SwingUtilities.invokeAndWait(() -> {
			mLoader.mStartButton.doClick();
			mLoader.mRepeatTimer.stop();
		});
		mLoader.mInput.close();						//  next block read fails
		SwingUtilities.invokeAndWait(() -> mLoader.SendNextBlock());
		// A failed read must end the download: current block back to 0, the file choice enabled
		// again and the block timer stopped.
		assertEquals(0, mLoader.mCurrentBlock);
		assertTrue(mLoader.mFileChoice.isEnabled());
		assertFalse(mLoader.mBlockTimer.isRunning());
	}

	/**
	 * Blocks until a datagram arrives or the socket timeout expires. The view is limited to the
	 * received length, and 1500 matches the largest message buffer.
	 */
	static ByteBuffer Receive(DatagramSocket iSocket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		iSocket.receive(packet);
		return ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
	}

}
