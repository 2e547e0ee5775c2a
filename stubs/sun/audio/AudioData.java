/*
 * Stand-in for sun.audio.AudioData, which the JDK no longer has: the whole bytes of one .au
 * clip, as SoundClip reads them for a loop.
 */
package sun.audio;

public final class AudioData {

  final byte[] bytes;


  AudioData(byte[] bytes) {
    this.bytes = bytes;
  }
}
