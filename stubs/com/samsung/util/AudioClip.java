// Stand-in for the handset's sound API (com.samsung.util.AudioClip), which cannot be had here.
// It keeps only the members GameCanvas calls: it reads the clip from the jar and makes no sound.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, String resource) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(resource);
        if (in == null) throw new IOException("no clip " + resource);
        try {
            byte[] buffer = new byte[in.available()];
            int n = 0;
            while (n < buffer.length) {
                int r = in.read(buffer, n, buffer.length - n);
                if (r < 0) break;
                n += r;
            }
            data = buffer;
        } finally {
            in.close();
        }
    }

    public void play(int loop, int volume) {
        playing = data.length > 0;
    }

    public void stop() {
        playing = false;
    }
}
