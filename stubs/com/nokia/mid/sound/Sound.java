// Stand-in for the Nokia UI API's Sound, on MIDP 2.0: it makes no noise,
// it only keeps time so getState() answers as a playing clip would.
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    // Length of one play-through, in ms.
    private final long length;
    // Time at which the current play ends; 0 means not playing.
    private long endTime;

    public Sound(byte[] data, int type) {
        // The stand-in plays no tones, so it times a clip by its size:
        // 10 ms per byte of tone data.
        length = data.length * 10L;
    }

    public Sound(int freq, long duration) {
        length = duration;
    }

    public void play(int loops) {
        // loops 0 means play until stop().
        endTime = loops == 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + length * loops;
    }

    public void stop() {
        endTime = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
