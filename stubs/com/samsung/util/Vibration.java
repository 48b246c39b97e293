/*
 * Stand-in for the Samsung phone API's Vibration (com.samsung.util), which no
 * registry serves. There is no motor here: each call prints one line saying
 * how the phone would vibrate.
 */
package com.samsung.util;

/**
 * The phone's vibration motor.
 */
public class Vibration {

  /** Vibrates for duration ms at the given strength. */
  public static void start(int duration, int strength) {
    System.out.println("Vibration: start " + duration + " ms strength " + strength);
  }
}
