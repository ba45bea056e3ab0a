/*
 * Records audio from the recorder's AudioRecord into one .pcm segment file and adds that file's
 * name to recorder.segments. The segment name is chosen from the recorder state before run() sets
 * that state to STATUS_START. It then reads up to bufferSize bytes per pass, writes them, and
 * reports elapsed milliseconds to the listener after each write. The loop ends only when
 * recorder.state is changed away from STATUS_START elsewhere or audioRecord becomes null, and the
 * file is closed after that.
 */
package app.audio.recording;

import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PCM写入任务
 */
public final class PcmWriteTask implements Runnable {

    public final AudioRecorder recorder;
    public final AudioRecorder.RecordListener listener;

    public PcmWriteTask(AudioRecorder recorder, AudioRecorder.RecordListener pcmlistener) {
        super();

        this.recorder = recorder;
        this.listener = pcmlistener;
    }

    @Override
    public final void run() {
        final AudioRecorder recorder = this.recorder;
        final AudioRecorder.RecordListener pcmlistener = this.listener;
        final AudioRecorder.RecordState status = AudioRecorder.RecordState.STATUS_START;
        final int bufferSize = recorder.bufferSize;
        // One buffer, sized by recorder.bufferSize, is reused for every read, so each write must
        // use only the byte count the read returned.
        final byte[] audiodata = new byte[bufferSize]; //存放frameBuffer
        final int STATUS_INVALID_OPERATION = AudioRecord.ERROR_INVALID_OPERATION;
        FileOutputStream pcmfout = null;

        try {
            String path = recorder.basePath;
            // 暂停后继续录音时, 新的分段文件名带上分段序号
            String pcmFileName = (recorder.state == AudioRecorder.RecordState.STATUS_PAUSE
                    ? path + recorder.segments.size() : path) + ".pcm";

            // Example: with basePath "rec", state STATUS_PAUSE and two names already stored, this
            // adds "rec2.pcm"; in any other state it adds "rec.pcm". The name is added before the
            // file is opened, so it stays in the list even if opening fails.
            recorder.segments.add(pcmFileName);
            File file = new File(pcmFileName);
            if (file.exists()) {
                // Deleting an existing file of the same name means each segment starts empty
                // rather than appending to older data.
                file.delete();
            }
            pcmfout = new FileOutputStream(file);
        } catch (IllegalStateException e) {
            final String msg = e.getMessage();
            if (msg != null) {
                Log.e("DemoAudioRecorder", msg);
            } else {
                Log.e("DemoAudioRecorder", "NULL MESSAGE");
            }

            // Rethrowing ends run() before the state is set to STATUS_START and before any audio
            // is read.
            throw new IllegalStateException(e.getMessage());
        } catch (FileNotFoundException e) {
            final String msg = e.getMessage();
            if (msg != null) {
                Log.e("DemoAudioRecorder", msg);
            } else {
                Log.e("DemoAudioRecorder", "NULL MESSAGE");
            }
        }

        recorder.state = status;
        int recordingLength = 0;
        while (recorder.state == status) {
            final AudioRecord audioRecord = recorder.audioRecord;
            if (audioRecord == null) {
                break;
            }
            recordingLength = audioRecord.read(audiodata, 0, recorder.bufferSize);
            // Skips ERROR_INVALID_OPERATION, other negative error codes and zero-length reads;
            // only a positive count is written.
            if (STATUS_INVALID_OPERATION != recordingLength && recordingLength > 0 && pcmfout != null) {
                try {
                    pcmfout.write(audiodata, 0, recordingLength);

                    if (pcmlistener != null) {
                        // Progress is wall-clock milliseconds since recorder.startTime, not the
                        // number of bytes written.
                        pcmlistener.onProgress(System.currentTimeMillis() - recorder.startTime);
                    }
                } catch (IOException e) {
                    final String msg = e.getMessage();
                    if (msg != null) {
                        Log.e("DemoAudioRecorder", msg);
                    } else {
                        Log.e("DemoAudioRecorder", "NULL MESSAGE");
                    }
                }
            }
        }

        if (pcmfout != null) {
            try {
                pcmfout.close();
            } catch (IOException e) {
                final String msg = e.getMessage();
                if (msg != null) {
                    Log.e("DemoAudioRecorder", msg);
                } else {
                    Log.e("DemoAudioRecorder", "NULL MESSAGE");
                }
            }
        }
    }
}
