package com.selsafen.sip.media.tcp;

import android.content.Context;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.RtpPlayer;

/**
 * Streams microphone audio over several TLS media connections opened for one call, rotating the
 * one used for sending at a fixed packet interval.
 */
public class SSLAudio extends GenericAudio {

	Thread recorderThread = null;
	volatile boolean running = true;
	int pendingCount = 0;
	static int sendIndex = 0;
	static int nextTid = 0;
	int socketIncrement = omsTcpSockInc;

	public SSLAudio(Context applicationContext, String mediaIP, int mediaPort, int localMediaPort, Codecs.Map codecMap) {
		super(applicationContext, mediaIP, mediaPort, localMediaPort, codecMap);
	}

	@Override
	public void startStream() {
		audioControl.setAudioMode();
		audioRecord.startRecording();
		audioTrack.play();
		this.recorderThread = new Thread(new StreamRecorder());
		recorderThread.start();
	}

	@Override
	public void stopStream() {

		// Clearing running makes the recorder loop in StreamRecorder exit at its next check.
		this.running = false;
		try {
			audioTrack.stop();
			audioRecord.stop();
			audioRecord.release();
			audioTrack.release();
			AudioControl.restoreAudioState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class StreamRecorder implements Runnable {

		@Override
		public void run() {

			int noofBytes = 0;
			int len = 0;
			int ptime = ptimeTcp;

			short[] audioPcmData = new short[4096];
			byte[] encData = new byte[2048];

			// Samples per packet. A ptimeTcp of 2 gives 320 samples.
			ptime = ptime * 160; // samples per packet

			running = true;
			audioTrack.play();
			audioRecord.startRecording();

			SSLMediaTransport[] sockets = new SSLMediaTransport[socketIncrement] ;
			// The call ID is zero-padded to 64 bytes because send() treats a 64-byte write as the
			// session handshake. An ID longer than 64 bytes overflows this array.
			byte[] callIDbytes = new byte[64];
			byte[] stemp = callID.getBytes();
			for (int itr = 0; itr < stemp.length; itr++)
				callIDbytes[itr] = stemp[itr];

			// open the initial media connections, retrying failed handshakes
			int i;
			SSLMediaTransport transport;
			// nextTid is static and grows with every connection attempt, including retries and
			// later rotations.
			nextTid=0;
			for (i = 0; i < socketIncrement; i++) {
				transport = null;

				int tryCount = 0, tmp;
				do {
				transport = new SSLMediaTransport(mediaIPStr, mediaPort, genericAudio, nextTid++, ptimeTcp, "");
				tmp = transport.send(callIDbytes, 64);
				tryCount++;

				// Only a handshake answered with success (1) fills the slot. A -1 reply, five
				// failed tries or a stopped stream end the retries and leave the slot empty.
				if( tmp == 1)
					sockets[i] = transport;

				}while( tryCount <= 4 && running && tmp == 0 );

			}

			int newPortTime = 0;

			while (running) {
				if (GenericAudio.isMute) {
					noofBytes = 0;
					// A packet time of zero falls back to 1600 samples.
					if( ptime == 0)
						ptime = 1600;

					if( splitAudio ) {

						// Reads 160-sample blocks into consecutive offsets of the same buffer.
						for (int audioItr = 0; audioItr < ptime; audioItr += 160 ) {
							noofBytes += audioRecord.read(audioPcmData,
								   audioItr, 160);
							}
					}
					else
						noofBytes = audioRecord.read( audioPcmData, 0, ptime);

					// A zero or negative read ends the recording loop for the call.
					if (noofBytes <= 0) {
						running = false;
						break;
					}

					len = RtpPlayer.encode( handle, audioPcmData, 0, encData, noofBytes, noofBytes , 0);

					// Only full frames are sent, and only on a filled slot. A ptimeTcp of 2 means
					// 40 encoded bytes, the same size the transports read per frame.
					if (len == ptimeTcp*20 && sockets[sendIndex] != null) {

						int rv  =  sockets[sendIndex].send(encData, len);
						if(  rv == 0	) {
							running = false;
							break;
						}
					}

					pendingCount = 0;
					pendingCount++;
					// periodically replace the current send socket with a fresh connection
					if (newPortTime == omstcpNewPortCount) {
						// Every omstcpNewPortCount packets a background thread opens a new
						// connection and swaps it into the current send slot. With a count of 5,
						// the first swap comes on the 6th packet and then every 5th.
						new Thread() {
							@Override
							public void run() {
								int conf = 0;
								int tmp = 0;
								int sockIncr = socketIncrement;

								// run a loop if newPort fail then keep trying
								do {

									SSLMediaTransport newTransport = new SSLMediaTransport( mediaIPStr, mediaPort, genericAudio,
											nextTid++, ptimeTcp, "");
									tmp = newTransport.send(callIDbytes, callIDbytes.length);

									if (tmp == 1) {
										if (sockets[sendIndex] != null)
											sockets[sendIndex].running = false;
										sockets[sendIndex] = newTransport;
										// sendIndex is static and wraps at socketIncrement, so
										// rotation cycles through every slot; one write keeps it
										// in range when two swaps overlap.
										sendIndex = (sendIndex + 1) % sockIncr;
										conf++;
										if (conf > 2) {
											if (running) {
												break;
											}
										}
									} else if( tmp == -1 ) {
										if (sockets[sendIndex] != null)
											sockets[sendIndex].running = false;
										break;
									}
								} while (tmp == 0 && running);
							}
						}.start();

						newPortTime = 0;
					}
					newPortTime++;
				} else
					// a muted round lasts as long as a live one
					pause(ptime);
			}
			try {
				for (i = 0 ; i < socketIncrement; i++) {
					if (sockets[i] != null)
						sockets[i].running = false;
				}
			} catch (Exception ex) {

			}

		}
	}

}
