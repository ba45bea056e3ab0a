/*
 * Wraps a raw PCM file in a 44-byte WAV header to produce a WAV file. makePCMFileToWAVFile fills a
 * WavHeader for 16 kHz, 16-bit mono audio using the source file's length and serializes it. It
 * writes the header to a freshly created output file, then copies the PCM bytes after it in
 * 4096-byte chunks. Every failure returns false, and the source is deleted only after a successful
 * copy and only when asked.
 */
package com.brineria.xgntbkt.utilitis;

import android.util.Log;

import app.audio.recording.WavHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioTools {
    /**
     * 音频转码——将PCM文件插入WAV文件的头（生成WAV文件）
     * @param pcmPath 待合并PCM文件路径
     * @param wavPath 合并插入目的地址（生成WAV文件）
     * @param isDeleteOld 是否删除原来的PCM文件
     * @return 是否成功
     */
    public static boolean makePCMFileToWAVFile(String pcmPath, String wavPath, boolean isDeleteOld) {

        InputStream in = null;// 新建一个可以读取文件的文件输入流
        OutputStream out = null;// 建立一个可以写入文件的文件输出流
        long totalAudioLen;
        long totalDataLen;
        WavHeader header;

        final int buffersize = 4096; // 设置缓冲区大小
        final byte[] buffer = new byte[buffersize];
        final File file = new File(pcmPath);

        if (!file.exists()) // 如果源文件不存在
            return false;

        // The header is built before reading, so its sizes come from the file length at this
        // moment.
        totalAudioLen = file.length();

        // The RIFF chunk size is the data plus the 36 header bytes after the size field; for
        // example, 32000 PCM bytes give 32036.
        totalDataLen = totalAudioLen + 36;
        header = new WavHeader();
        //Wave Header
        header.chunkSize = (int)totalDataLen;
        //This is a canonical WAVE format.
        header.fmtChunkSize     = 16;
        // Standard format code (PCM)
        header.audioFormat      = 1;
        // Number of interleaved channels
        header.channelCount     = 1;
        // Sampling rate (blocks per second)
        header.sampleRate       = 16000;
        // One channel of 16-bit samples gives a 2-byte block and 2 × 16000 = 32000 bytes per
        // second. These values must match the recorded PCM, or playback runs at the wrong speed.
        header.blockAlign       = (short)(1 * 16 / 8);
        header.byteRate         = 1 * 16 / 8 * 16000;
        header.bitsPerSample    = 16;
        // Size of the data section.
        header.dataSize         = (int)totalAudioLen;

        byte[] h;
        try {
            h = header.toWavBytes();
        } catch (IOException e1) {
            String errorMessage = e1.getMessage();
            if(errorMessage != null)
                Log.e("PcmToWav", errorMessage);
            else
                Log.e("PcmToWav", "NULL MESSAGE");
            return false;
        }

        // A canonical header is 8 bytes of RIFF id and size plus 36 more. Any other length aborts
        // before a file is touched.
        if (h.length != 8 + 36) //  WAV header 标准长度 44
            return false;

        //WAV文件name
        final File fileN = new File(wavPath);
        // An existing target is removed first; if it cannot be deleted, the method gives up.
        if (fileN.exists() && !fileN.delete()) {
            return false;
        }
        int pap;
        try {
            out = new BufferedOutputStream(new FileOutputStream(wavPath));

            // Write the WAV File header out.
            out.write(h, 0, h.length); // 将wav的header写入文件
            // 将源文件放入流中 准备进行数据复制
            in = new BufferedInputStream(new FileInputStream(file));

            // Copy the data to the output file.
            // 循环将音频数据源文件写入到WAV中
            while ((pap = in.read(buffer)) != -1){
                out.write(buffer, 0, pap);
            }

            in.close();
            out.close();

        } catch (IOException e1) {
            // Both streams are closed on failure, ignoring close errors, before logging and
            // returning false.
            if (in != null) try { in.close(); } catch (IOException ignored) { }
            if (out != null) try { out.close(); } catch (IOException ignored) { }
            String errorMessage = e1.getMessage();
            if(errorMessage != null)
                Log.e("PcmToWav", e1.getMessage());
            else
                Log.e("PcmToWav", "NULL MESSAGE");
            return false;
        }

        // A failed delete of the source still returns false, even though the WAV was fully
        // written.
        if(isDeleteOld) {
            if (!file.delete())
                return false;
        }
        String log = "makePCMFileToWAVFile  success!";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
        log += df.format(new Date());
        Log.i("PcmToWav", log);

        return true;
    }
}
