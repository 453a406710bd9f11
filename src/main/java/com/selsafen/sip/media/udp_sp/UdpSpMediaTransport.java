package com.selsafen.sip.media.udp_sp;

import com.selsafen.sip.media.GenericAudio;
import com.selsafen.ui2.SettingsActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Receiver thread that also picks up a remote port appended to incoming datagrams and stores it in
 * the static dynPort for the sender.
 */
public class UdpSpMediaTransport extends Thread {

	private DatagramSocket datagramSocket;
	volatile boolean receiving = true;
	int index,headerLength;
	/**
	 * Static, so the latest value from any receiver is seen by all senders. 0 means none received
	 * yet.
	 */
	public static volatile int dynPort = 0;
	GenericAudio audio;
	InetAddress localAddress;
	InetAddress remoteAddress;

	public UdpSpMediaTransport(DatagramSocket datagramSocket,
			GenericAudio genericAudio, int indx) {
		super();

		this.datagramSocket = datagramSocket;

		this.index = indx;

		// in data mode incoming packets carry a 12-byte RTP header
		if (SettingsActivity.mparam.contains(SettingsActivity.NETWORK_MODE_DATA_MPARAM)) {
			headerLength = 12;
		} else {
			headerLength = 0;
		}

		try {

			// A receive waits at most 10 seconds; after a timeout the loop waits again.
			this.datagramSocket.setSoTimeout(10 * 1000);
			localAddress = InetAddress.getByName("localhost");

			this.audio = genericAudio;

		} catch (Exception exx) {
			exx.printStackTrace();
		}
	}

	/**
	 * Reads an unsigned big-endian 16-bit value. For example, bytes 0x1F 0x90 give 8080.
	 */
	public static int getInt(byte[] data, int start) {
		return data[start] << 8 & 0xFF00 | data[start + 1] & 0xFF;
	}

	@Override
	public void run() {
		byte buffer[] = new byte[1006 * 4];
		DatagramPacket datagramPacket = new DatagramPacket(buffer,
				buffer.length);

		while (receiving)

		{

			try {

				datagramSocket.receive(datagramPacket);
				if (receiving) {
					// a length that is not a multiple of 10 has a port number appended at the end
					int portlen = datagramPacket.getLength() % 10;
					int payloadLength = datagramPacket.getLength() - portlen - headerLength;
					// Datagrams too short for the header and the port bytes are skipped.
					if (payloadLength < 0)
						continue;
					// The port is taken only from packets sent by remoteAddress. The port bytes
					// start at length minus portlen.
					if (portlen != 0 && remoteAddress != null
							&& remoteAddress.equals(datagramPacket.getAddress()))
						dynPort = getInt(datagramPacket.getData(), datagramPacket.getLength()-portlen);

					if (SettingsActivity.LOG) {
						System.err
								.println(new StringBuilder("Transport  portlen =")
										.append(portlen).append(
												"  , recv len = =")
										.append(datagramPacket.getLength())
										.toString());
					}
					// decodeMedia gets payloadLength, so the trailing port bytes are not decoded
					// as audio.
					audio.decodeMedia(
							Arrays.copyOfRange(datagramPacket.getData(),
									headerLength, datagramPacket.getData().length-portlen),
							payloadLength);

				} else
					break;

			} catch (SocketTimeoutException ste) {
				// the sender still sends on this socket: keep it, and look at receiving again
				System.out.println("Socket Timeout");
			} catch (IOException exx) {
				// stopReceiving closes the socket on purpose
				if (receiving)
					exx.printStackTrace();
				break;
			}

		}

	}

	public void stopReceiving() {
		receiving = false;
		// the sender has moved to a new socket: this one is closed, which ends a waiting receive
		datagramSocket.close();
	}

}
