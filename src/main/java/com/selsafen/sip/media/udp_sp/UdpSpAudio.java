/*
 * Same capture, encode and send path as UdpAudio, but each frame goes out as raw codec output,
 * with no RTP header and no mode branches. The receiver, a UdpSpMediaTransport given
 * mediaInetAddress, stores in the static dynPort a port the peer appends to its packets. Every
 * UdpPortCount rounds the sender takes that port as mediaPort and moves to a new local socket and
 * receiver; muted rounds count toward this too. closeJNI releases the codec only after the sender,
 * the recorder thread and stopStream have all finished.
 */
package com.selsafen.sip.media.udp_sp;

import android.content.Context;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpSpAudio extends GenericAudio {
	Thread recorderThread = null;

	boolean senderFinished, recorderFinished, running = true;

	int frameSize = 1760, packetCounter = 0;

	boolean stopped = false;

	public UdpSpAudio(Context context, String mediaIP, int mediaPort,
			int localMediaPort, Codecs.Map payload) {
		super(context, mediaIP, mediaPort, localMediaPort, payload);
	}

	// Releases the native codec once sending has finished and the stream was stopped.
	private synchronized void closeJNI() {

		if (senderFinished && recorderFinished && stopped) {
			stopped = false;

			try {
				RtpPlayer.close(handle);
			} catch (Exception ex) {
			}
		}
	}

	public void senderClosed() {

		senderFinished = true;
		closeJNI();
	}

	@Override
	public void startStream() {

		audioControl.setAudioMode();
		audioRecord.startRecording();
		audioTrack.play();
		recorderThread = new Thread(new StreamRecorder());
		recorderThread.start();
	}

	@Override
	public void stopStream() {

		// stopped lets closeJNI release the codec after the sender exits. running ends the loop
		// after its current round.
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
			// Cleared before the sender starts, so no release can happen until each thread sets
			// its own flag again.
			senderFinished = false;
			recorderFinished = false;

			new Thread(new Runnable() {

				@Override
				public void run() {

					DatagramSocket datagramSocket = null;
					UdpSpMediaTransport mst = null;

					try {
						frameSize = ptimeUdp * 160;

						byte[] stunBytes = Helper.getStun();
						datagramSocket = new DatagramSocket();
						mst = new UdpSpMediaTransport(datagramSocket,
								genericAudio, 0);
						// Set before start, so that only packets from the media address can change
						// dynPort.
						mst.remoteAddress = mediaInetAddress;
						mst.start();
						// The STUN bytes go three times, 100 ms apart, from the socket the
						// receiver listens on.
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

					if (frameSize == 0) {
						frameSize = 1760;
					}

					int indx = 0;
					// Unlike UdpAudio, UdpPortCount is used as it stands, not divided by 10.
					int spPortcount = 0;
					while (running) {
						// every UdpPortCount rounds switch to the port announced by the peer and a fresh local socket
						if (spPortcount == UdpPortCount) {
							// While dynPort is 0 the old port stays. With UdpPortCount 5,
							// spPortcount reads 0 to 4 in rounds 1 to 5 and 5 in round 6, so
							// switches run before rounds 6, 11 and so on.
							if (UdpSpMediaTransport.dynPort > 0)
								mediaPort = UdpSpMediaTransport.dynPort;
							try {
								datagramSocket = new DatagramSocket();

								if (mst != null)
									mst.stopReceiving();

								mst = new UdpSpMediaTransport(datagramSocket,
										genericAudio, indx);
								mst.remoteAddress = mediaInetAddress;
								mst.start();
								packetCounter = 0;
								spPortcount = 0;

							} catch (SocketException e) {
								e.printStackTrace();
								// The counter resets even on failure, so with the old socket kept
								// the switch is retried a full cycle later.
								spPortcount = 0;
							}
						}
						if (SettingsActivity.LOG) {
							System.err
									.println(new StringBuilder(
											"MediaPort changed=")
											.append(mediaPort)
											.append(" spPortcount =")
											.append(spPortcount)
											.append(" UdpPortCount = ")
											.append(UdpPortCount)
											.append(" dynPort = ")
											.append(UdpSpMediaTransport.dynPort)
											.toString());
						}
						// Counted before the mute check, so muted rounds move toward the next
						// switch too.
						spPortcount++;

						short samples[] = new short[4048];
						byte encoded[] = new byte[4048];

						ByteArrayOutputStream frame = new ByteArrayOutputStream(
								1000);
						if (isMute) {
							for (int j = 0; j < frameSize; j += 160) {
								int read = audioRecord.read(samples, 0, 160);

								int count = RtpPlayer.encode(handle, samples,
										0, encoded, read, read, 0);

								frame.write(encoded, 0, count);
							}

							byte[] outData = frame.toByteArray();
							int encLen = outData.length;
							try {
								frame.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

							DatagramPacket datagramPacket = null;

							// mediaPort is read here, so a port taken at the top of this round
							// applies to this packet.
							datagramPacket = new DatagramPacket(outData,
									encLen, mediaInetAddress, mediaPort);
							if (encLen > 0) {
								try {
									datagramSocket.send(datagramPacket);
								} catch (Exception e) {
									e.printStackTrace();
									continue;
								}
							}

							indx++;
							try {
								packetCounter++;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else
							// a muted round lasts as long as a live one
							pause(frameSize);
					}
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
