package unnamed;

import application.WagonsMIDlet;

import javax.microedition.media.Manager;

/**
 * Plays the short sound effect of shots and pickups as a tone through the host's media API.
 */
public final class SoundPlayer {

    public static void play() {
        try {
            // playTone takes a MIDI note, a length in milliseconds and a volume from 0 to 100.
            Manager.playTone(84, 80, WagonsMIDlet.soundVolume * 20);
        } catch (Exception e) {
            // a device without a tone generator stays silent
        }
    }
}
