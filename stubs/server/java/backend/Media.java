// Stand-in for the app's backend server: placeholder media made at run time (images, WAV audio, video bytes).
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a file body for any requested name and caches it by name, so repeated requests return the
 * same object; unlike real files of those types, .webp names get PNG bytes, audio names such as
 * .mp3 or .ogg get a WAV tone labelled audio/wav, and video names get plain text labelled
 * video/mp4.
 */
final class Media {
    static final class File {
        final String contentType;
        final byte[] bytes;

        File(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final Map<String, File> CACHE = new ConcurrentHashMap<>();

    private Media() {
    }

    /** The placeholder for a file name; its kind follows the extension, its colour / pitch the name. */
    static File make(String name) {
        return CACHE.computeIfAbsent(name, Media::build);
    }

    private static File build(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": case "webp": return new File("image/png", image(name, "png"));
            case "jpg": case "jpeg": return new File("image/jpeg", image(name, "jpg"));
            case "gif": return new File("image/gif", image(name, "gif"));
            case "bmp": return new File("image/bmp", image(name, "bmp"));
            case "mp3": case "wav": case "m4a": case "aac": case "amr": case "ogg": case "pcm":
                return new File("audio/wav", wav(name));
            case "mp4": case "3gp": case "webm":
                return new File("video/mp4", ("placeholder video " + name).getBytes(StandardCharsets.UTF_8));
            case "html": case "htm":
                return new File("text/html; charset=UTF-8",
                        ("<html><body><p>" + name + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            default:
                return new File("application/octet-stream", ("placeholder " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 64x64 image of one colour taken from the name's hash. */
    private static byte[] image(String name, String format) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f) & 0xffffff;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** 0.5 s of a sine tone (pitch from the name), PCM 16-bit, 16 kHz, mono, in a WAV file. */
    private static byte[] wav(String name) {
        int rate = 16000, samples = rate / 2;
        double freq = 300 + (name.hashCode() & 0x1ff);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
        return b.array();
    }
}
