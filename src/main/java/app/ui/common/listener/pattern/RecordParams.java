/*
 * Plain holder for recording settings: public mutable fields only, with no logic, so callers fill
 * and read them directly.
 */
package app.ui.common.listener.pattern;

public class RecordParams {
    public String encoding, channelName;
    public int sampleRate, bitDepth;
    public String outputPath, cacheDir, userId, extra;
    public String title, fileSuffix;
    public String durationText;
    public String bufferSize;
    public String filePath;
}
