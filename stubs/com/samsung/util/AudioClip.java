/*
 * Stand-in for the Samsung phone API's AudioClip (com.samsung.util), which no
 * registry serves. There is no speaker here: each call prints one line saying
 * what the phone would play.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A sound clip read from a resource of the MIDlet suite.
 */
public class AudioClip {

  /** Name of the clip's resource. */
  private String name;

  /**
   * Opens the clip.
   * @param type the clip's format.
   * @param name the resource that holds the clip.
   * @throws IOException when the suite has no such resource.
   */
  public AudioClip(int type, String name) throws IOException {
    InputStream in = AudioClip.class.getResourceAsStream(name);
    if (in == null) {
      throw new IOException("No audio resource " + name);
    }
    in.close();
    this.name = name;
  }

  /** Plays the clip loop times at the given volume. */
  public void play(int loop, int volume) {
    System.out.println("AudioClip: play " + name + " loop " + loop + " volume " + volume);
  }

  /** Stops the clip. */
  public void stop() {
    System.out.println("AudioClip: stop " + name);
  }
}
