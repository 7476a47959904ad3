import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
			assertFalse(name, mLoader.mFileValid);
			assertEquals(name, 0, mLoader.mCurrentBlock);
		}
	}

}
