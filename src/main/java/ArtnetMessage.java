//  Art-Net Message Class
//
//  Primarily for building and sending messages.

public class ArtnetMessage {

	/*****************    artnet constants    ********************/

	public static final int kArtnetPort = 0x1936;
	public static final short kArtnetOpModuleInfo = 0x0A1A;
	public static final short kArtnetOpModuleDload = 0x0B1A;
	public static final short kArtnetOpPassThrough = 0x0C1A;

	public static final int kDataSize = 1024;

	/**************    static members    *******************/

	protected static byte sSeqNum = 0;				//  for all Art-net messages

	/******************    instance members    ******************/

	protected static final int kBufferSize = 1500;

	public byte[] mBuffer = new byte[kBufferSize];
	public int mSize = 0;


	/************    constructors    ****************/

	//  general
	public ArtnetMessage(short iOpCode, short iDevice, byte[] iVersion) {
		// The general header is 24 bytes: "Art-Net" with its terminator (8), opcode (2), ProtVer
		// (2), sequence (1), pad (1), device (2) and version (8).
		Add("Art-Net");
		Add((byte)0);			//  String terminator
		Add(iOpCode);
		Add((short)0);			//  ProtVer - don't care - set by receiver
		// This counter is shared by every message and wraps from 127 to -128.
		Add(sSeqNum++);
		Add((byte)0);			//  pad byte, part of sequence in spec
		Add(iDevice);
		// iVersion must hold at least 8 bytes.
		for (int i=0; i<8; i++) {	//  add version number
			Add(iVersion[i]);
		}
	}


	//  Pass Through
	public ArtnetMessage(short iOpCode, byte iStartCode, short iLength) {
		// The pass-through header is 18 bytes, and iLength is written last as its length field.
		Add("Art-Net");
		Add((byte)0);			//  String terminator
		Add(iOpCode);
		Add((short)0);			//  ProtVer - don't care - set by receiver
		Add(sSeqNum++);
		Add(iStartCode);		//  special start code
		Add((short)0);			//  for pass-through message
		Add(iLength);
	}

	
	//  Add to message
	public void Add(byte iByte) {
		// Bytes past kBufferSize are dropped without error.
		if (mSize < kBufferSize) {
			mBuffer[mSize++] = iByte;
		}
	}

	/**
	 * Written big-endian, so 0x0C1A becomes 0x0C then 0x1A. Either both bytes are written or
	 * neither is.
	 */
	public void Add(short iWord) {
		if (mSize+1 < kBufferSize) {
			mBuffer[mSize++] = (byte)((iWord & 0xFF00) >> 8);
			mBuffer[mSize++] = (byte)(iWord & 0x00FF);
		}
	}

	public void Add(char iWord) {
		if (mSize+1 < kBufferSize) {
			mBuffer[mSize++] = (byte)((iWord & 0xFF00) >> 8);
			mBuffer[mSize++] = (byte)(iWord & 0x00FF);
		}
	}

	public void Add(byte iByte[], int iSize) {
		if (mSize+iSize < kBufferSize) {
			for (int i=0; i<iSize; i++) {
				mBuffer[mSize++] = iByte[i];
			}
		}
	}

	public void Add(String iString) {
		if (iString.length() < kBufferSize) {
			for (int i=0; i<iString.length(); i++) {
				// Only the low 8 bits of each char are kept.
				mBuffer[mSize++] = (byte)iString.charAt(i);
			}
		}
	}

}
