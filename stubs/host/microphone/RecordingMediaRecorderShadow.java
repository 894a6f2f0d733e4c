/*
 * Stand-in for the microphone behind android.media.MediaRecorder, which Robolectric does not have:
 * a Robolectric shadow, registered in src/test/resources/robolectric.properties, that keeps the
 * built-in shadow's state handling and writes the recording's file. A quiet room is recorded: the
 * file given to setOutputFile(File) gets an AMR-NB stream (RFC 4867 storage format, "#!AMR\n")
 * with one no-speech frame for each 20 ms between start() and stop().
 */
package microphone;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Ignores the chosen output format and encoder, unlike a real MediaRecorder: start() writes the
 * AMR header, and stop() writes one no-data frame per full 20 ms of uptime, at least one (130 ms
 * gives 6).
 */
@Implements(MediaRecorder.class)
public class RecordingMediaRecorderShadow extends ShadowMediaRecorder {

    /** Frame header of an AMR-NB frame of type 15 (no data), quality bit set. */
    static final int NO_DATA_FRAME = 0x7C;

    private File file;
    private FileOutputStream out;
    private long startedAt;

    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected void setOutputFile(File file) {
        this.file = file;
        super.setOutputFile(file.getPath());
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        try {
            out = new FileOutputStream(file);
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long frames = Math.max(1, (SystemClock.uptimeMillis() - startedAt) / 20);
        try (FileOutputStream stream = out) {
            for (long i = 0; i < frames; i++) stream.write(NO_DATA_FRAME);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
