package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music: one looping MIDI player at volume 0..100 (steps of 20). Any media failure is swallowed,
 * so a machine without sound stays silent.
 */
public final class Settings {

    private static Settings instance;
    int volume = 60;
    // The volume of the last save or load.
    private int savedVolume = 60;
    private Player player;

    static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    final void play(String file) {
        stop();
        try {
            // stop() runs first, so an earlier player is closed before the new one opens.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + file), "audio/midi");
            player.setLoopCount(-1);
            player.realize();
            // Controls are only available once the player is realized, so the level is set after
            // realize().
            setLevel();
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    final void increase() {
        // Volume moves in steps of 20 and stays within 0..100 from 60: 60, 80, 100, then no
        // change.
        if (volume < 100) {
            volume += 20;
        }
        setLevel();
    }

    final void decrease() {
        if (volume > 0) {
            volume -= 20;
        }
        setLevel();
    }

    final void restore() {
        volume = savedVolume;
        setLevel();
    }

    // A new game keeps the volume chosen in the menu, so its saves keep it.
    final void reset() {
        setLevel();
    }

    final void load(DataInputStream in) throws IOException {
        // This sets both fields, so restore() after a load goes back to the loaded value.
        volume = savedVolume = in.readByte();
        setLevel();
    }

    final void save(DataOutputStream out) throws IOException {
        out.writeByte(savedVolume = volume);
    }

    private void setLevel() {
        // With no player, the null lands in the catch, so a volume change before any music only
        // updates the field.
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable e) {
        }
    }
}
