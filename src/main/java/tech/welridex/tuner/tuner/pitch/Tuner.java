/*
 * start() opens the microphone once and runs a thread that reads 2048-sample blocks. The thread
 * measures each block's level and, above 20 dB, its pitch by detect(), then hands both to the
 * listener. pause() only drops readings. stop() ends the thread and waits for it but keeps the
 * recorder for the next start, and release() also frees the recorder.
 */
package tech.welridex.tuner.tuner.pitch;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone on its own thread and reports the pitch of each block (YIN).
 */
public class Tuner {
    static final int RATE = 44100;
    /** Half a block is the longest period found: 43 Hz. */
    static final int BLOCK = 2048;
    private final PitchListener listener;
    private AudioRecord recorder;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;

    public Tuner(Context context, PitchListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) return;
        if (recorder == null) {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(2 * BLOCK,
                    AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        }
        recorder.startRecording();
        running = true;
        thread = new Thread(this::listen, "tuner");
        thread.start();
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        recorder.stop();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Readings are held until resume(). */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public synchronized void release() {
        stop();
        if (recorder != null) recorder.release();
        recorder = null;
    }

    private void listen() {
        short[] block = new short[BLOCK];
        while (running) {
            // A short read is dropped whole. While paused, blocks are still read, so resuming
            // starts on fresh audio rather than a backlog.
            if (recorder.read(block, 0, BLOCK) < BLOCK || paused) continue;
            double sum = 0;
            // The mean square is summed here: a sine of amplitude 8000 gives 32,000,000, about 75
            // dB. Silence gives log10(0) = −Infinity, which fails the 20 dB test below.
            for (short s : block) sum += s * s;
            // The level takes one step of 16-bit PCM as 0 dB, close to SPL for a phone microphone.
            double dbspl = 10 * Math.log10(sum / BLOCK);
            double frequency = dbspl > 20 ? detect(block) : 0;
            if (frequency > 0) listener.onPitchDetected(frequency, dbspl);
        }
    }

    /** The fundamental frequency by YIN, or 0 where the block has no clear period. */
    static double detect(short[] block) {
        // YIN over half the block. d[tau] is the squared difference between the first 1024 samples
        // and the same samples shifted by tau, divided by its running mean. It averages about 1
        // and dips toward 0 at the period.
        int half = block.length / 2;
        double[] d = new double[half];
        double total = 0;
        for (int tau = 1; tau < half; tau++) {
            double sum = 0;
            for (int i = 0; i < half; i++) {
                double diff = block[i] - block[i + tau];
                sum += diff * diff;
            }
            total += sum;
            d[tau] = sum * tau / total;
        }
        // The first lag under 0.1 is followed down to its local minimum. A parabola through the
        // three values around it refines the lag: a 440 Hz tone has a period of 100.2 samples, so
        // tau 100, refined, gives about 440 Hz.
        for (int tau = 2; tau < half - 1; tau++) {
            if (d[tau] < 0.1) {
                while (tau < half - 2 && d[tau + 1] < d[tau]) tau++;
                double a = d[tau - 1], b = d[tau], c = d[tau + 1];
                return RATE / (tau + (a - c) / (2 * (a - 2 * b + c)));
            }
        }
        return 0;
    }
}
