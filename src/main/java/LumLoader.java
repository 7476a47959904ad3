import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/*
 *  Lumalink Download Utility (Java version)
 *
 *  Uses Art-Net class.
 *  Gets supported device info from config.txt file
 *	(i.e. device type, version number, and data file name).
 *
 *  Log display shows just commands (no responses!).
 *	Loads module info message from device of type specified.
 *
 * 	This is intended just to support device download testing;
 *	not intended for a curious end user.
 *	To add support for another device, add its info to config.txt,
 *	and place its download file in expected location.
 *
 * **ASSUMPTION - SINGLE DOWNLOAD OPERATION AT A TIME**
 *
 *  NOTE THAT BROADCASTING A DOWNLOAD MESSAGE WILL PROGRAM ALL DEVICES WITH THE SAME TYPE!
 *
 *
 */

public class LumLoader extends JFrame implements ActionListener {

	static final int kMaxFiles = 20;
	int mFileCount;								//  totalled files in config
	short[] mDevType = new short[kMaxFiles];		//  device ID for each
	String[] mDevName = new String[kMaxFiles];		//  device name, for display
	String[] mFileName = new String[kMaxFiles];	//  file name w/ path
	String[] mFileChoices;

	JComboBox mFileChoice;
	JButton mStartButton;
	JLabel mDeviceTypeLabel;
	JLabel mVersionLabel;
	JTextArea mLog;

	boolean mFileValid;
	FileInputStream mInput;
	short mDeviceType;
	byte[] mVersion = new byte[4];
	int mFileSize;
	short mTotalBlocks;				//  calculated
	short mCurrentBlock;

	/**
	 * A full block packet is 18 header + 12 + 500 = 530 bytes, which fits the 1500-byte message
	 * buffer.
	 */
	static final int kDataPerBlock = 500;

	static final byte kMsgVersions = 5;
	static final byte kMsgLoadModuleDownload = 8;
	static final byte kPassStartCode = (byte)0xAA;

	public static DatagramSocket mSocket;

	Timer mStartTimer;				//  before sending first block
	Timer mBlockTimer;			//  between blocks
	Timer mRepeatTimer;			//  flush / version repeater

	/**
	 * A 3-block download takes about 50 ms to the first flush, 6000 ms to block 1, then 50 ms for
	 * each further block, roughly 6.15 s in all.
	 */
	static final int kStartDelay = 6000;
	static final int kBlockDelay = 50;

	int mDloadCount = 0;			//  for testing only

	
	/*******************   begin LumLoader here!   ********************/


	public LumLoader() {

		super("LumLoader");

		mFileValid = false;
		mCurrentBlock = 0;

		mDeviceTypeLabel = new JLabel(" Device:");
		mVersionLabel = new JLabel(" Version:");

		// This must run after the labels exist, because it calls ValidateFile(0), which sets their
		// text. It must also run before the combo box is built, since the box takes mFileChoices.
		GetConfiguration();

		mFileChoice = new JComboBox(mFileChoices);
		mFileChoice.addActionListener(this);

		mStartButton = new JButton("Start Download");
		mStartButton.addActionListener(this);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(mFileChoice);
		buttonPanel.add(mStartButton);

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridLayout(0, 1));
		infoPanel.add(mDeviceTypeLabel);
        infoPanel.add(mVersionLabel);

        mLog = new JTextArea(10, 40);
        mLog.setMargin(new Insets(5, 5, 5, 5));
        mLog.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(mLog);

        JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(buttonPanel);
		mainPanel.add(infoPanel);
		mainPanel.add(logScrollPane);

		getContentPane().add(mainPanel);

		pack();
		setVisible(true);

		//  create and send from arbitrary port
		try {
			// With no arguments, the socket binds to any free local port.
			mSocket = new DatagramSocket();
		}
		catch (SocketException e) {
			System.out.println("Constructor: socket exception");
		}
		
		//  timers
		mStartTimer = new Timer(kStartDelay, this);
		// All timers report to actionPerformed, which tells them apart by source.
		mBlockTimer = new Timer(kBlockDelay, this);
		mRepeatTimer = new Timer(kBlockDelay, this);

		mStartTimer.stop();
		mBlockTimer.stop();
		mRepeatTimer.stop();

		setDefaultCloseOperation(EXIT_ON_CLOSE);

	}

	
	//   GetConfiguration
	//
	//   Get configuration info from file;
	//   Version info is not available at this point.

	void GetConfiguration() {

		// A relative path, resolved against the working directory.
		File connectFile = new File("config.txt"); 
		BufferedReader in;

		try {
			in = new BufferedReader(new FileReader(connectFile));
		}
		catch (FileNotFoundException e) {
			System.out.println("**GetConfiguration - can't open config file!");
			return;
		}
		
		try {
			String configLine;
			while ( (configLine = in.readLine()) != null ) {
				//  ignore blank or commented lines
				if (configLine.length() > 0 &&
					configLine.charAt(0) != '#') {

					StringTokenizer st = new StringTokenizer(configLine);

					// Each line holds three whitespace-separated fields: integer device type,
					// display name and file path. The arrays hold at most kMaxFiles entries.
					mDevType[mFileCount] = (short)Integer.valueOf(st.nextToken()).intValue();
					mDevName[mFileCount] = st.nextToken();
					mFileName[mFileCount] = st.nextToken();
					mFileCount++;
				}
			}
			in.close();
		}
		catch (IOException e) {
			System.out.println("**GetConfiguration - i/o exception");
		}

		//  update combo-box choice panel
		//  (items must be an array)
		mFileChoices = new String[mFileCount];
		// Each item shows the device type and name joined by '-'.
		for (int i=0; i<mFileCount; i++) {
			mFileChoices[i] = new StringBuffer().append(mDevType[i]).append("-").append(mDevName[i]).toString();
		}

		//  validate and display info for first device in list
		ValidateFile(0);

	}


	/************    ActionListener methods    **********************/


	//   actionPerformed
	//
	//   handle combo-box and button(s)

	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == mFileChoice) {
			ValidateFile(mFileChoice.getSelectedIndex());
		}
		else if (e.getSource() == mStartButton) {
			if (mFileValid) {
				// A nonzero mCurrentBlock means a download is running, so further clicks are
				// ignored.
				if (mCurrentBlock == 0 ) {
					StartDownload();
				}
				else {
					//  nothing - download is in progress
				}
			}
		}
		else if (e.getSource() == mStartTimer) {
			// Swing timers repeat by default. Stopping each one in its handler makes every restart
			// fire once.
			mStartTimer.stop();
			SendNextBlock();
		}
		else if (e.getSource() == mBlockTimer) {
			mBlockTimer.stop();
			SendNextBlock();
		}
		else if (e.getSource() == mRepeatTimer) {
			mRepeatTimer.stop();
			SendFlushMessage();
		}

	}


	/******************   private methods   **********************/


	//   ValidateFile
	//
	//   Check file type and get version info;
	//   Indicate file validity.
	//   Update labels on gui.


	void ValidateFile(int iIndex) {

		// Cleared first so that every early return leaves Start inactive for this selection.
		mFileValid = false;
		
		//  Open specified file, for read

		try {
			mInput = new FileInputStream(mFileName[iIndex]);
		}
		catch (FileNotFoundException e) {
			System.out.println(new StringBuffer().append("**ValidateFile - can't open file ").append(mFileName[iIndex]).toString());
			return;
		}
		
		try {
			//  read and check magic number
			byte[] hdr = new byte[2];
			mInput.read(hdr);
			// Files must begin with the bytes 0xA0 0x06. Otherwise mFileValid stays false and
			// Start does nothing.
			if (hdr[0] != (byte)0xA0 || hdr[1] != 0x06) {
				System.out.println(new StringBuffer().append("**ValidateFile - invalid LM file: ")
																.append(mFileName[iIndex]).append(" ").append(hdr[0]).append(" ").append(hdr[1]).toString());
				return;
			}

			//  get version info
			mInput.read(mVersion);
			// An unsigned byte plus 1900, so the shown year ranges from 1900 to 2155.
			int year = (mVersion[2] & 0xFF) + 1900;	//  java origin for Date years is 1900

			//  update labels
			mDeviceTypeLabel.setText(new StringBuffer().append(" Device:  ").append(mDevName[iIndex]).toString());
			mVersionLabel.setText(new StringBuffer()
						.append(" Version: ")
						.append(mVersion[0])
						.append("/")
						.append(mVersion[1])
						.append("/")
						.append(year).toString());

			mFileValid = true;

			mInput.close();
		}
		catch (IOException e) {
			System.out.println("**ValidateFile - i/o exception");
		}

	}


	//   StartDownload
	//
	//   A LMT utility "start downoad" message is followed
	//   by three timed blocks:
	//		- Flush, Data, Flush

	//   1.  In response to the click of the start download
	//		button, send the start download message.
	//   2.  Open the file associated with the file combo selection.
	//   3.  Set timer to start block delay.

	void StartDownload() {

		int index = mFileChoice.getSelectedIndex();

		//  timestamp
		Date today = new Date();
		DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en","US"));
		mLog.append(new StringBuffer()
								.append(formatter.format(today))
								.append(": Initiate Download - ")
								.append(mDevName[index])
								.append("\n").toString());
		
		//  send start download message
		
		ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, kPassStartCode, (short)24);
		msg.Add(kMsgVersions);		//  command
		msg.Add((byte)0x01);		//  TT
		msg.Add((short)0);			//	reserved
		msg.Add((short)0xFFFF);		//	broadcast for now...	//  or 09C4 for dvr51
		// 6 = 2-byte device type plus 4 version bytes.
		msg.Add((short)6);			//  data length = device type + version

		msg.Add(mDevType[index]);	//  device type

		for (int i=0; i<4; i++) {			//	version
			msg.Add(mVersion[i]);
		}

		for (int i=0; i<11; i++) {			//	reserved
			msg.Add((byte)0);
		}

		Send(msg.mBuffer, msg.mSize);	//  start download

		//  open specified file, for read
		//  in case there's a synchronization question...

		try {
			// The file is reopened from byte 0, so the blocks carry the whole file, including the
			// 2 magic bytes and 4 version bytes that ValidateFile read.
			mInput = new FileInputStream(mFileName[index]);
			mFileSize = mInput.available();
			// Ceiling division. A 1234-byte file gives (1234 + 499) / 500 = 3 blocks of 500, 500
			// and 234 bytes.
			mTotalBlocks = (short)((mFileSize + kDataPerBlock - 1) / kDataPerBlock);
			mCurrentBlock = 1;
			// SendNextBlock reads the selected index for every block, so the selection must stay
			// fixed during a download.
			mFileChoice.setEnabled(false);		//  no other choice until download ends
		}
		catch (FileNotFoundException e) {
			System.out.println(new StringBuffer().append("**StartDownload - can't open file(?) ").append(mFileName[index]).toString());
			return;
		}
		//  shouldn't get exceptions here (above)...
		catch (IOException e) {
			System.out.println("**StartDownload - i/o exception");
		}

		//  set repeater flush delay; the flush starts the data block(s) delay
		mRepeatTimer.restart();

	}


	//   SendNextBlock
	//
	//   Read next data block from file, create bload data message
	
	void SendNextBlock() {

		int index = mFileChoice.getSelectedIndex();

		// mFileSize counts the bytes not yet sent, so the last block takes the remainder.
		short length = kDataPerBlock;
		if (mFileSize < kDataPerBlock) {
			length = (short)mFileSize;
		}
		mFileSize -= length;

		// The length counts the 8 bytes of command, device type, reserved, address and data
		// length, plus length + 4. A full block gives 512.
		ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, kPassStartCode, (short)((length + 4) + 8));
		try {
			msg.Add(kMsgLoadModuleDownload);	//  command
			// Only the low byte of the device type is sent here, while the start message carries
			// both bytes.
			msg.Add((byte)mDevType[index]);		//  specific device type
			msg.Add((short)0);					//	reserved
			msg.Add((short)0xFFFF);				//	broadcast for now...
											//  or 09C4 for dvr51
			msg.Add((short)(length + 4));		//  data length = header + data...
			// Blocks are numbered from 1 to mTotalBlocks.
			msg.Add(mCurrentBlock++);
			msg.Add(mTotalBlocks);
								
			byte[] inData = new byte[length];	//  buffer
			mInput.read(inData);
			msg.Add(inData, length);

			//  send it
			Send(msg.mBuffer, msg.mSize);
		}
		catch (IOException e) {
			System.err.println("SendNextBlock:  IO exception");
			// Setting zero lets the Start button begin a new download.
			mCurrentBlock = 0;					//  download failed: stop it
			mFileChoice.setEnabled(true);
			return;
		}

		//  set timer for next block delay or completion message delay
		if (mFileSize > 0) {
			mBlockTimer.restart();
		}
		else {
			//  timestamp
			Date today = new Date();
			DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en","US"));
			mLog.append(new StringBuffer()
								.append(formatter.format(today))
								.append(": Download Complete - ")
								.append(mTotalBlocks).append(" blocks")
								.append("\n").toString());
			mCurrentBlock = 0;
			mFileChoice.setEnabled(true);
			try {
				mInput.close();
			}
			catch (IOException e) {
				System.err.println("SendNextBlock: error closing file");
			}
			// mCurrentBlock was set to 0 above, so this closing flush does not start the data
			// blocks again.
			mRepeatTimer.restart();
		}

	}


	//   SendFlushMessage

	void SendFlushMessage() {

		ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, kPassStartCode, (short)24);
		msg.Add((byte)0x02);	//  flush command
		msg.Add((byte)0x0);		//  not valid
		msg.Add((short)0);		//  reserved

		msg.Add((short)0xFFFF);

		msg.Add((short)0);		//  dont care for flush command
		for (int i=0; i<16; i++) {	//  reserved

			msg.Add((byte)0);
		}

		//  send it
		Send(msg.mBuffer, msg.mSize);

		// mCurrentBlock is 1 only between StartDownload and the first block. So only the opening
		// flush starts the 6 s delay, and the flush after the last block sees 0 and ends the
		// sequence.
		if (mCurrentBlock == 1) {
			mStartTimer.restart();
		}
		
	}


	//   Send
	//
	//   Create datagram packet and send it over socket

	public static void Send(byte[] iMsg, int iSize) {
		// The destination comes from the artnet.address system property, defaulting to the limited
		// broadcast address, on port 0x1936 (6454).
		try {
			//  create packet and send it
			DatagramPacket packet = new DatagramPacket(iMsg,
														iSize,
														InetAddress.getByName(System.getProperty("artnet.address", "255.255.255.255")),
														ArtnetMessage.kArtnetPort);
			mSocket.send(packet);
		}
		catch (UnknownHostException e) {
			System.out.println("Send: unknown host");
		}
		catch (IOException e) {
			System.out.println("Send: i/o exception");
		}
	}


 	/**********************   main method   ************************/

	public static void main(String[] args) {
	    LumLoader client = new LumLoader();
	}
	
	/****************   member data   **********************/

	private static final String newline = "\n";
}
