// Stand-in for Huawei ML Kit: MLTtsEngine. Speech is synthesised by Debian's espeak-ng (`espeak-ng --stdout`),
// turned into 16 kHz mono 16-bit PCM and handed to the callback in fragments, then event 7 (synthesis complete).
// The app asks for external playback (mode 6), so the engine plays nothing itself.
package com.huawei.hms.mlsdk.tts;

import android.os.Bundle;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MLTtsEngine {
    public static final int EVENT_SYNTHESIS_START = 5;
    public static final int EVENT_SYNTHESIS_END = 6;
    public static final int EVENT_SYNTHESIS_COMPLETE = 7;
    private static final int FRAGMENT_BYTES = 6400;

    private final MLTtsConfig config;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ml-tts");
        t.setDaemon(true);
        return t;
    });
    private volatile MLTtsCallback callback;
    private volatile String currentTask;

    public MLTtsEngine(MLTtsConfig config) {
        this.config = config;
    }

    public void setTtsCallback(MLTtsCallback callback) {
        this.callback = callback;
    }

    /**
     * The mode argument is ignored in this stub. Each call makes the new task the current one. A
     * superseded task that has not started yet gets no events at all. One already under way ends
     * with a completion event marked interrupted. The ML Kit engine honours its queue and playback
     * flags.
     */
    public String speak(final String text, int mode) {
        final String taskId = UUID.randomUUID().toString();
        currentTask = taskId;
        worker.execute(() -> synthesize(taskId, text));
        return taskId;
    }

    /** Drops what is still being synthesised. */
    public void stop() {
        currentTask = null;
    }

    public void shutdown() {
        currentTask = null;
        worker.shutdownNow();
    }

    private void synthesize(String taskId, String text) {
        MLTtsCallback cb = callback;
        if (cb == null || !taskId.equals(currentTask)) {
            return;
        }
        byte[] pcm;
        try {
            pcm = toPcm16k(runEspeak(text));
        } catch (IOException | InterruptedException e) {
            // Any synthesis failure is reported here as ERR_INTERNAL, whatever its cause.
            cb.onError(taskId, new MLTtsError(MLTtsError.ERR_INTERNAL, "speech synthesis failed: " + e.getMessage(), null));
            return;
        }
        cb.onEvent(taskId, EVENT_SYNTHESIS_START, new Bundle());
        for (int offset = 0; offset < pcm.length; offset += FRAGMENT_BYTES) {
            if (!taskId.equals(currentTask)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("interrupted", true);
                cb.onEvent(taskId, EVENT_SYNTHESIS_COMPLETE, bundle);
                return;
            }
            int end = Math.min(pcm.length, offset + FRAGMENT_BYTES);
            byte[] part = new byte[end - offset];
            System.arraycopy(pcm, offset, part, 0, part.length);
            // Every fragment gives the whole text, 0 to text.length(), as its range. In ML Kit the
            // range is the part of the text that the fragment voices.
            cb.onAudioAvailable(taskId, new MLTtsAudioFragment(part), offset, new Pair<>(0, text.length()), new Bundle());
        }
        cb.onEvent(taskId, EVENT_SYNTHESIS_END, new Bundle());
        Bundle bundle = new Bundle();
        bundle.putBoolean("interrupted", false);
        cb.onEvent(taskId, EVENT_SYNTHESIS_COMPLETE, bundle);
    }

    private byte[] runEspeak(String text) throws IOException, InterruptedException {
        String lang = config.getLanguage() == null ? "" : config.getLanguage().toLowerCase();
        String voice = lang.startsWith("zh") ? "cmn" : lang.isEmpty() ? "en-us" : lang;
        int wpm = Math.round(175 * (config.getSpeed() <= 0 ? 1f : config.getSpeed()));
        int amplitude = Math.round(100 * Math.max(0f, Math.min(2f, config.getVolume())));
        Process p = new ProcessBuilder("espeak-ng", "--stdout", "-v", voice, "-s", String.valueOf(wpm),
                "-a", String.valueOf(amplitude), text).redirectErrorStream(false).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        if (p.waitFor() != 0 || out.size() <= 44) {
            throw new IOException("espeak-ng gave no audio");
        }
        return out.toByteArray();
    }

    /** The samples of espeak-ng's WAV (mono 16-bit), resampled to 16 kHz. */
    private static byte[] toPcm16k(byte[] wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 22050;
        int pos = 12;
        int start = -1;
        int length = 0;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, "US-ASCII");
            int size = b.getInt(pos + 4);
            if ("fmt ".equals(id)) {
                rate = b.getInt(pos + 12);
            } else if ("data".equals(id)) {
                start = pos + 8;
                length = size <= 0 || size > wav.length - start ? wav.length - start : size;
                break;
            }
            pos += 8 + size + (size & 1);
        }
        if (start < 0) {
            throw new IOException("no audio data");
        }
        int inSamples = length / 2;
        int outSamples = (int) ((long) inSamples * 16000 / rate);
        ByteBuffer out = ByteBuffer.allocate(outSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < outSamples; i++) {
            double at = (double) i * rate / 16000;
            int i0 = (int) at;
            int i1 = Math.min(inSamples - 1, i0 + 1);
            double f = at - i0;
            double v = b.getShort(start + i0 * 2) * (1 - f) + b.getShort(start + i1 * 2) * f;
            out.putShort((short) Math.round(v));
        }
        return out.array();
    }
}
