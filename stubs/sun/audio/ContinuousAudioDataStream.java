/*
 * Stand-in for sun.audio.ContinuousAudioDataStream, which the JDK no longer has: a clip's data
 * that AudioPlayer plays over and over until it is stopped.
 */
package sun.audio;

import java.io.ByteArrayInputStream;

public final class ContinuousAudioDataStream extends ByteArrayInputStream {

  public ContinuousAudioDataStream(AudioData data) {
    super(data.bytes);
  }
}
