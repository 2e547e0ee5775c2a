/*
 * Stand-in for sun.audio.AudioStream, which the JDK no longer has: an .au clip read from a
 * stream, played by AudioPlayer.
 */
package sun.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AudioStream extends FilterInputStream {

  public AudioStream(InputStream in) throws IOException {
    super(in);
  }


  public AudioData getData() throws IOException {
    return new AudioData(in.readAllBytes());
  }
}
