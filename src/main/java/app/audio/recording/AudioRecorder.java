package app.audio.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone. recordTo(path, callback) starts
 * PcmWriteTask, which writes the samples to path.pcm. stop() ends the recording: off the main
 * thread the segments are joined into path_out.pcm and then the callback runs, which turns that
 * file into path.wav. release() and cancel() end it without the callback and delete the files.
 */
public class AudioRecorder {
    public static final int SAMPLE_RATE = 16000;

    public enum RecordState {
        STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP
    }

    /** Runs once the recording is complete in path_out.pcm, off the main thread. */
    public interface ConvertCallback {
        void run();
    }

    public interface RecordListener {
        /** Milliseconds since the recording started. */
        void onProgress(long millis);
    }

    /** The recorder shared by the pages; one recording at a time. */
    public static final class InstanceHolder {
        public static final AudioRecorder INSTANCE = new AudioRecorder();
    }

    public volatile RecordState state = RecordState.STATUS_STOP;
    public volatile AudioRecord audioRecord;
    public int bufferSize;
    public String basePath;
    /** The .pcm files of the current recording, in order (PcmWriteTask adds them). */
    public List<String> segments = new ArrayList<>();
    public long startTime;
    public volatile RecordListener listener;
    public ConvertCallback callback;
    public Thread writer;

    public synchronized void recordTo(String path, ConvertCallback callback) {
        if (audioRecord != null) {
            cancel();
        }
        joinWriter(writer);
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        basePath = path;
        this.callback = callback;
        segments = new ArrayList<>();
        startTime = System.currentTimeMillis();
        state = RecordState.STATUS_READY;
        audioRecord = record;
        writer = new Thread(new PcmWriteTask(this, new RecordListener() {
            @Override
            public void onProgress(long millis) {
                RecordListener current = listener;
                if (current != null) {
                    current.onProgress(millis);
                }
            }
        }));
        writer.start();
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /** Ends the recording and hands it to the callback. */
    public void stop() {
        finish(true);
    }

    /** Ends the recording and drops it: the callback does not run. */
    public void release() {
        finish(false);
    }

    /** Ends the recording and drops it. */
    public void cancel() {
        finish(false);
    }

    private synchronized void finish(final boolean keep) {
        final AudioRecord record = audioRecord;
        if (record == null) {
            return;
        }
        // PcmWriteTask stops on either change.
        state = RecordState.STATUS_STOP;
        audioRecord = null;
        final Thread thread = writer;
        final List<String> parts = segments;
        final String path = basePath;
        final ConvertCallback done = callback;
        callback = null;
        TaskExecutors.taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                joinWriter(thread);
                try {
                    record.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                record.release();
                File out = new File(path + "_out.pcm");
                boolean joined = keep;
                if (keep) {
                    try (OutputStream output = new FileOutputStream(out)) {
                        byte[] buffer = new byte[8192];
                        for (String part : parts) {
                            try (InputStream input = new FileInputStream(part)) {
                                int n;
                                while ((n = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, n);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        joined = false;
                    }
                }
                if (keep && !joined) {
                    out.delete();
                }
                for (String part : parts) {
                    new File(part).delete();
                }
                if (!keep) {
                    out.delete();
                } else if (done != null) {
                    done.run();
                }
            }
        });
    }

    private static void joinWriter(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
