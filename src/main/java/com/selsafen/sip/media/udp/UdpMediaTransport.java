package com.selsafen.sip.media.udp;

import com.selsafen.sip.media.GenericAudio;
import com.selsafen.ui2.SettingsActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Receiver thread for one socket. It strips the RTP header in data mode and passes the rest to
 * decodeMedia.
 */
public class UdpMediaTransport extends Thread {

	private DatagramSocket datagramSocket;
	volatile boolean receiving = true;
	int index,headerLength;
	GenericAudio audio;
	InetAddress localAddress;

	public UdpMediaTransport(DatagramSocket datagramSocket,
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

	@Override
	public void run() {
		// Holds up to 4024 bytes per datagram, and larger datagrams are truncated.
		byte buffer[] = new byte[1006 * 4];
		DatagramPacket datagramPacket = new DatagramPacket(buffer,
				buffer.length);

		while (receiving)

		{

			try {

				datagramSocket.receive(datagramPacket);
				// A packet that arrives after stopReceiving is dropped. stopReceiving also closes
				// the socket, which ends a receive that is still waiting.
				if (receiving) {
					// Datagrams shorter than the header are skipped.
					if (datagramPacket.getLength() < headerLength)
						continue;

					audio.decodeMedia(
							Arrays.copyOfRange(datagramPacket.getData(),
									headerLength, datagramPacket.getData().length),
							datagramPacket.getLength() - headerLength);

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
