/*
 * Captures microphone audio, encodes it through the native codec handle and sends it over UDP to
 * the media address. A UdpMediaTransport thread on the same socket hands received packets to
 * decodeMedia. startStream starts recording, playback and a recorder thread; that thread starts a
 * sender thread, then marks its own part done. The sender loops until stopStream clears running,
 * and by the network mode in SettingsActivity.mparam it wraps each frame in RTP, passes it through
 * Stun.getStun, or sends it as is. Codec release waits in closeJNI until the sender, the recorder
 * and stopStream have all finished.
 */
package com.selsafen.sip.media.udp;

import android.content.Context;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.Stun;
import com.selsafen.sip.net.RtpPacket;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public class UdpAudio extends GenericAudio {
	Thread recorderThread = null;

	/**
	 * running is polled by the sender on each round; the two finished flags are set by the sender
	 * and recorder threads and tested together in closeJNI.
	 */
	boolean senderFinished, recorderFinished, running = true;

	/**
	 * These four are static, so every UdpAudio shares one RTP sequence, timestamp and packet
	 * buffer; the sequence starts at 5678 and the timestamp at the wall-clock millisecond value.
	 */
	static int sequenceNumber = 5678;
	static long timestamp = System.currentTimeMillis();
	static byte[] rtpBuffer = new byte[2048];
	static RtpPacket rtpPacket = new RtpPacket(rtpBuffer, rtpBuffer.length);

	/**
	 * frameSize is samples per packet, read 160 at a time, so the default 1760 is 11 reads;
	 * packetCounter counts rounds since the last socket change.
	 */
	int frameSize = 1760, packetCounter = 0;
	boolean stopped = false;

	public UdpAudio(Context context, String mediaIP, int mediaPort,
			int localMediaPort, Codecs.Map payload) {
		super(context, mediaIP, mediaPort, localMediaPort, payload);
	}

	// Releases the native codec once sending has finished and the stream was stopped.
	private synchronized void closeJNI() {

		if (senderFinished && recorderFinished && stopped) {
			// Clearing stopped makes the release happen once, whichever of the two threads calls
			// second.
			stopped = false;

			try {
				RtpPlayer.close(handle);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Fills the shared rtpPacket with fixed payload type 18, the current timestamp and the next
	 * sequence number, and returns a copy cut to the packet's length so the buffer can be reused.
	 */
	private static byte[] getRTP(byte[] payload) {
		rtpPacket.setPayloadType(18);
		rtpPacket.setPayload(payload, payload.length);
		rtpPacket.setTimestamp(timestamp);
		rtpPacket.setSequenceNumber(sequenceNumber++);
		// The timestamp grows by the samples sent: 8 per G.729 byte, so a 20-byte payload adds 160.
		timestamp += payload.length * 8;
		return Arrays.copyOf(rtpPacket.getPacket(), rtpPacket.getLength());
	}

	public void senderClosed() {

		senderFinished = true;
		closeJNI();
	}

	@Override
	public void startStream() {
		/* run the audio stream */

		audioControl.setAudioMode();
		// Recording must be running before the sender loop reads audioRecord.
		audioRecord.startRecording();
		audioTrack.play();
		recorderThread = new Thread(new StreamRecorder());
		recorderThread.start();
	}

	@Override
	public void stopStream() {
		// Setting stopped lets closeJNI release the codec once the sender has finished. Clearing
		// running ends the sender loop after its current round.
		stopped = true;
		running = false;

		try {
			audioTrack.stop();
			audioRecord.stop();
			audioRecord.release();
			audioTrack.release();

			AudioControl.restoreAudioState();
		} catch (Exception exx) {
		}
	}

	class StreamRecorder implements Runnable {

		public StreamRecorder() {

		}

		@Override
		public void run() {
			// Both flags are cleared before the sender starts, so closeJNI cannot release the
			// codec until each thread has set its own again.
			senderFinished = false;
			recorderFinished = false;

			new Thread(new Runnable() {

				@Override
				public void run() {

					DatagramSocket datagramSocket = null;
					UdpMediaTransport msr = null;

					try {
						// ptimeUdp is the number of 160-sample reads per packet: 2 gives 320
						// samples in two reads.
						frameSize = ptimeUdp * 160;

						byte[] stunBytes = Helper.getStun();
						datagramSocket = new DatagramSocket();
						msr = new UdpMediaTransport(datagramSocket,
								genericAudio, 0);
						msr.start();
						// With isSTUN the bytes from Helper.getStun go three times, 100 ms apart,
						// from the socket the receiver listens on, before any audio.
						if (isSTUN) {

							DatagramPacket datagramPacket = new DatagramPacket(
									stunBytes, stunBytes.length,
									mediaInetAddress, mediaPort);
							datagramSocket.send(datagramPacket);
							Thread.sleep(100);
							datagramSocket.send(datagramPacket);
							Thread.sleep(100);
							datagramSocket.send(datagramPacket);
						}

					} catch (Exception ex) {
					}

					// A ptimeUdp of 0 would leave each round reading nothing, so the default
					// applies.
					if (frameSize == 0) {
						frameSize = 1760;
					}

					// UdpPortCount is divided in place each time a sender starts: 50 becomes 5,
					// and anything below 10 becomes 0 and then 5.
					UdpPortCount = UdpPortCount / 10;
					if (UdpPortCount == 0)
						UdpPortCount = 5;

					int indx = 0;

					while (running) {
						// mparam is read fresh each round, so a mode change takes effect from the
						// next packet.
						String mparam = SettingsActivity.mparam;

						short samples[] = new short[4048];
						byte encoded[] = new byte[4048];

						ByteArrayOutputStream frame = new ByteArrayOutputStream(
								1000);
						// Audio is captured and sent only while isMute is true. Otherwise the round
						// waits as long as a live one and re-checks running.
						if (isMute) {
							for (int j = 0; j < frameSize; j += 160) {
								int read = audioRecord.read(samples, 0, 160);

								int count = RtpPlayer.encode(handle, samples,
										0, encoded, read, read, 0);

								frame.write(encoded, 0, count);
							}

							byte[] outData = frame.toByteArray();
							// encLen is the total codec output of this round; at 0 nothing is
							// sent, but indx and packetCounter still advance.
							int encLen = outData.length;
							try {
								frame.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}

							DatagramPacket datagramPacket = null;

							// every UdpPortCount packets a fresh local socket and receiver take over
							if (mparam.contains(SettingsActivity.NETWORK_MODE_DATA_MPARAM)
									&& !SettingsActivity.IS_CONNECTED_TO_WIFI) {
								// The socket swap below comes after the packet is built but before
								// the send, so this packet already leaves from the new socket.
								byte[] rtp = getRTP(Arrays.copyOfRange(
										outData, 0, encLen));
								datagramPacket = new DatagramPacket(rtp,
										rtp.length, mediaInetAddress,
										mediaPort);
								if (packetCounter == UdpPortCount) {
									try {
										// stopReceiving closes the old socket and ends its
										// receiver; on SocketException the old socket and receiver
										// stay in use.
										datagramSocket = new DatagramSocket();
										if (msr != null)
											msr.stopReceiving();

										msr = new UdpMediaTransport(
												datagramSocket, genericAudio,
												indx);
										msr.start();
										packetCounter = 0;

									} catch (SocketException e) {
										e.printStackTrace();
									}
								}
							}

							else if (mparam.contains(SettingsActivity.NETWORK_MODE_DATA_MPARAM)
									&& SettingsActivity.IS_CONNECTED_TO_WIFI) {
								// Same as the branch above; only the wifi flag differs.
								byte[] rtp = getRTP(Arrays.copyOfRange(
										outData, 0, encLen));
								datagramPacket = new DatagramPacket(rtp,
										rtp.length, mediaInetAddress,
										mediaPort);
								if (packetCounter == UdpPortCount) {
									try {
										datagramSocket = new DatagramSocket();
										if (msr != null)
											msr.stopReceiving();

										msr = new UdpMediaTransport(
												datagramSocket, genericAudio,
												indx);
										msr.start();
										packetCounter = 0;

									} catch (SocketException e) {
										e.printStackTrace();
									}
								}

							} else if (mparam.contains(SettingsActivity.NETWORK_MODE_WIFI_MPARAM)) {

								// The frame is cut down to a multiple of 20 bytes before
								// Stun.getStun: 215 bytes become 200, and encLen is then taken
								// from its output.
								outData = Arrays.copyOf(outData, encLen
										- encLen % 20);
								outData = Stun.getStun(outData);

								encLen = outData.length;

								if (packetCounter == UdpPortCount) {
									try {
										datagramSocket = new DatagramSocket();
										if (msr != null)
											msr.stopReceiving();

										msr = new UdpMediaTransport(
												datagramSocket, genericAudio,
												indx);
										msr.start();
										packetCounter = 0;

									} catch (SocketException e) {
										e.printStackTrace();
									}
								}
								datagramPacket = new DatagramPacket(outData,
										encLen, mediaInetAddress, mediaPort);
							} else {
								if (SettingsActivity.LOG) {
									System.err
											.println(new StringBuilder(
													" , UdpPortCount= ")
													.append(UdpPortCount)
													.append(" , UdpPortCount = ")
													.append(UdpPortCount)
													.append(" , mparam = ")
													.append(mparam)
													.append(" , ptime =")
													.append(frameSize / 160)
													.append(" , encLen= ")
													.append(encLen)
													.append(", wifi =")
													.append(SettingsActivity.IS_CONNECTED_TO_WIFI)
													.toString());
								}
								// Any other mode sends the frame unchanged, with the same socket
								// swap.
								if (packetCounter == UdpPortCount) {
									try {
										datagramSocket = new DatagramSocket();
										if (msr != null)
											msr.stopReceiving();

										msr = new UdpMediaTransport(
												datagramSocket, genericAudio,
												indx);
										msr.start();
										packetCounter = 0;
									} catch (SocketException e) {
										e.printStackTrace();
									}
								}
								datagramPacket = new DatagramPacket(outData,
										encLen, mediaInetAddress, mediaPort);
							}

							if (encLen > 0) {
								try {
									datagramSocket.send(datagramPacket);
								} catch (Exception e) {
									e.printStackTrace();
									// A failed send skips the indx and packetCounter increments
									// and starts the next round.
									continue;
								}
							}

							// indx counts rounds and is handed to each new receiver.
							indx++;
							try {
								packetCounter++;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else
							pause(frameSize);
					}
					// The last socket is closed only after running clears, and senderClosed then
					// tries the codec release.
					datagramSocket.close();

					senderClosed();
				}
			}).start();
			// the recorder's part is done: the codec is released once the sender has finished too
			recorderFinished = true;
			closeJNI();
		}
	}
}
