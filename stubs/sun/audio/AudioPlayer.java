/*
 * Stand-in for sun.audio.AudioPlayer, which the JDK no longer has. It plays .au streams through
 * javax.sound.sampled; where the machine has no audio line it prints one line naming the clip
 * (the annotation of its .au header) that it could not play.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public final class AudioPlayer {

  public static final AudioPlayer player = new AudioPlayer();

  private final Hashtable clips = new Hashtable();


  private AudioPlayer() {
  }


  public void start(InputStream stream) {
    if (stream == null) {
      return;
    }
    BufferedInputStream in = new BufferedInputStream(stream);
    String name = "clip";
    try {
      name = annotation(in);
      Clip clip = AudioSystem.getClip();
      clip.open(AudioSystem.getAudioInputStream(in));
      if (stream instanceof ContinuousAudioDataStream) {
        clip.loop(Clip.LOOP_CONTINUOUSLY);
      } else {
        clip.start();
      }
      clips.put(stream, clip);
    } catch (Exception e) {
      System.out.println("sun.audio stand-in: could not play " + name + " (" + e.getMessage() + ")");
    }
  }


  public void stop(InputStream stream) {
    Clip clip = stream == null ? null : (Clip) clips.remove(stream);
    if (clip != null) {
      clip.close();
    }
  }


  /**
   * An .au header is the magic, the data offset, size, encoding, rate and channels (six ints),
   * then a text annotation up to the data offset. The stream is reset to its start.
   */
  private static String annotation(BufferedInputStream in) throws Exception {
    in.mark(1024);
    DataInputStream data = new DataInputStream(in);
    data.readInt();
    int offset = data.readInt();
    byte[] text = new byte[Math.max(0, Math.min(offset, 1024) - 24)];
    data.skipBytes(16);
    data.readFully(text);
    in.reset();
    return new String(text, "ISO-8859-1").trim();
  }
}
