/*
 * Plays audio from a URL through the sun.audio player behind the AudioClip interface. play opens a
 * new stream on every call. loop reads the whole clip into memory and replays it continuously. A
 * null URL turns every call into a no-op.
 */
package com.teltezo.client.app;

import java.applet.AudioClip;
import java.io.IOException;
import java.net.URL;

import sun.audio.AudioData;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;
import sun.audio.ContinuousAudioDataStream;

public final class SoundClip implements AudioClip {

	public SoundClip() {this(null);}
	public SoundClip(URL where) {
		url = where;
	}

	public final void play() {
		if (url == null)
			return;
		try {
			// A fresh stream per play lets plays overlap, and stop does not halt these one-shot
			// plays.
			stream = new AudioStream(url.openStream());
			AudioPlayer.player.start(stream);
		}
		catch (IOException e) {e.printStackTrace();}
		stopped = false;
	}

	public final void stop() {
		if (url == null)
			return;
		// Only the continuous stream started by loop is halted here.
		AudioPlayer.player.stop(loopStream);
	}

	public final void loop() {
		if (url == null)
			return;
		// A loop already running is stopped first, so only one loops at a time.
		stop();
		try {
			stream = new AudioStream(url.openStream());
			// getData reads the entire clip into memory, so the source stream can be closed before
			// looping.
			AudioData data = stream.getData();
			stream.close();
			loopStream = new ContinuousAudioDataStream(data);
			AudioPlayer.player.start(loopStream);
		}
		catch (IOException e) {e.printStackTrace();}
		stopped = false;
	}

	private AudioStream stream;
	private ContinuousAudioDataStream loopStream;
	private URL url;
	private boolean stopped;
}
