//  Stand-in for a Lumalink device (the real device is not here).
//
//  Receives LumLoader's Art-Net pass-through messages on UDP port 6454,
//  prints a line for each, and writes the data blocks, in order, to an out file
//  (a start download message empties it).
//
//  Start: java stubs/ArtnetDevice.java <out-file>

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

public class ArtnetDevice {

	static final int kArtnetPort = 0x1936;
	static final short kArtnetOpPassThrough = 0x0C1A;

	public static void main(String[] args) throws IOException {
		DatagramSocket socket = new DatagramSocket(kArtnetPort);
		FileOutputStream out = new FileOutputStream(args[0]);
		byte[] buffer = new byte[1500];
		System.out.println("ArtnetDevice: listening on port " + kArtnetPort);

		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			ByteBuffer msg = ByteBuffer.wrap(buffer, 0, packet.getLength());
			if (packet.getLength() < 26 || msg.getShort(8) != kArtnetOpPassThrough) {
				continue;
			}
			switch (msg.get(18)) {			//  command
			case 5:							//  start download: device type, version
				out.close();
				out = new FileOutputStream(args[0]);
				System.out.println("start download: device type " + msg.getShort(26) + ", version "
									+ msg.get(28) + "/" + msg.get(29) + "/" + ((msg.get(30) & 0xFF) + 1900));
				break;
			case 2:
				System.out.println("flush");
				break;
			case 8:							//  block n of total, then data
				int length = msg.getShort(24) - 4;
				out.write(buffer, 30, length);
				out.flush();
				System.out.println("block " + msg.getShort(26) + " of " + msg.getShort(28) + ", " + length + " bytes");
				break;
			default:
				System.out.println("command " + msg.get(18));
			}
		}
	}

}
