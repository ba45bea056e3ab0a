/*
 * Holds the fields of a canonical 44-byte RIFF/WAVE header and serializes them in file order with
 * toWavBytes. None of the numeric fields are computed here, so the caller must fill chunkSize, the
 * format values and dataSize before serializing. writeInt and writeShort emit the least
 * significant byte first, as the WAV format requires.
 */
package app.audio.recording;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WavHeader {
    private final static int sBRate = 8;

    public int chunkSize;
    public final char riffId[] = new char[]{'R', 'I', 'F', 'F'};
    public char waveId[] = new char[]{'W', 'A', 'V', 'E'};
    public char fmtId[] = new char[]{'f', 'm', 't', ' '}; //"fmt"字符串

    public int fmtChunkSize; //fmt块的大小
    public short audioFormat; // 音频格式，PCM=1

    public short channelCount; // 通道数
    public int sampleRate; // 采样率

    public int byteRate; // 传输速率
    public short blockAlign; // 确定每个采样的大小，该值为channels*(bitsPerSample/8)

    public short bitsPerSample; // 每个采样点的位数
    public char dataId[] = new char[]{'d', 'a', 't', 'a'}; // data数据块开始的标识

    public int dataSize;  // 音频数据的大小

    public final void writeInt(final ByteArrayOutputStream output, final int value) throws IOException {
        byte[] data = new byte[4];
        // Byte 3 takes the top 8 bits and each lower byte shifts its bits to the top and back
        // down. Example: 0x12345678 is written as 78 56 34 12.
        data[3] = (byte) (value >> 3 * sBRate);
        data[2] = (byte) ((value << sBRate) >> 3 * sBRate);
        data[1] = (byte) ((value << 2 * sBRate) >> 3 * sBRate);
        data[0] = (byte) ((value << 3 * sBRate) >> 3 * sBRate);
        output.write(data);
    }

    public final void writeChars(final ByteArrayOutputStream output, final char[] value) {
        for (char c : value) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so each ASCII id character
            // becomes one byte.
            output.write(c);
        }
    }

    public final void writeShort(final ByteArrayOutputStream output, final int value) throws IOException {
        byte[] data = new byte[2];
        // Same shifting as writeInt for the low two bytes. Example: 0x0010 is written as 10 00;
        // higher bits of value are dropped.
        data[1] = (byte) ((value << 2 * sBRate) >> 3 * sBRate);
        data[0] = (byte) ((value << 3 * sBRate) >> 3 * sBRate);
        output.write(data);
    }

    public byte[] toWavBytes() throws IOException {
        ByteArrayOutputStream wavStream = new ByteArrayOutputStream();

        // The sum is 4+4+4+4+4+2+2+4+4+2+2+4+4, giving 44 bytes, with the data chunk size as the
        // last field.
        writeChars(wavStream, riffId);
        writeInt(wavStream, chunkSize);
        writeChars(wavStream, waveId);
        writeChars(wavStream, fmtId);
        writeInt(wavStream, fmtChunkSize);
        writeShort(wavStream, audioFormat);
        writeShort(wavStream, channelCount);
        writeInt(wavStream, sampleRate);
        writeInt(wavStream, byteRate);
        writeShort(wavStream, blockAlign);
        writeShort(wavStream, bitsPerSample);
        writeChars(wavStream, dataId);
        writeInt(wavStream, dataSize);

        wavStream.flush();

        byte[] data = wavStream.toByteArray();
        wavStream.close();

        return data;
    }
}
