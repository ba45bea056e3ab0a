/*
 * Runs a chat-style translation screen between Chinese and English that takes typed text,
 * held-to-record speech and cropped photos, and shows each request and reply as a bubble in a
 * list. Each input is routed by which credentials the host activity holds: apiKeyLoaded selects
 * the SDK's MLRemoteTranslator instances and the recognizer built in onViewCreated, hasApiKey
 * selects the cloud translation service through cloudTranslate, and otherwise the backend
 * endpoints are called through HttpRequestTask. Backend results are handled in onResponseData
 * under codes 35, 36 and 37, the same numbers the requests here are built with, while the other
 * paths report through listener objects. Replies with audio are appended by AudioCallback once the
 * download finishes. messages, chatAdapter, mediaPlayer and currentMessage are shared by every
 * path, and onViewCreated must run first because it creates them and cacheDir.
 */
package com.brineria.xgntbkt.columns;

import app.audio.recording.AsrHelper;
import app.audio.recording.ItemClickAdapter;
import app.audio.recording.TaskExecutors;
import app.audio.recording.AudioRecorder;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.HttpRequestTask2;
import app.audio.recording.IconIdTable;
import app.audio.recording.DialogHost;
import app.audio.recording.SpeechTranslator;
import app.audio.recording.MessageDialog;
import app.audio.recording.SpeechRecognizeThread;
import app.audio.recording.SpeechSynthesisTask;
import app.audio.recording.TtsSpeaker;
import app.dictionary.listener.DirectTranslationSuccessListener;
import app.dictionary.listener.ErrorMessageListener;
import app.dictionary.listener.InputModeListener;
import app.dictionary.listener.ItemActionRunner;
import app.dictionary.listener.PlaybackCompletionListener;
import app.dictionary.listener.RecordingSaveTask;
import app.dictionary.listener.ResponseCallback;
import app.dictionary.listener.TranslateFallbackListener;
import app.dictionary.listener.TranslateResultListener;
import app.dictionary.listener.TranslationResultListener;
import app.dictionary.listener.ZhToEnFailureListener;
import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.huawei.hms.mlsdk.translate.MLTranslatorFactory;
import com.huawei.hms.mlsdk.translate.cloud.MLRemoteTranslateSetting;
import com.huawei.hms.mlsdk.translate.cloud.MLRemoteTranslator;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.GifView;
import com.brineria.xgntbkt.utilitis.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fanyi extends TaskExecutors {
    public static final int DEFAULT_INDEX;
    /**
     * Adapter over messages; any path that appends a message must call notifyDataSetChanged on it,
     * directly or through playAudio, before the new row shows.
     */
    public ChatAdapter chatAdapter = null;
    /**
     * Chat history in display order, the same list instance the adapter wraps; its indexes are the
     * ListView positions the click listeners use.
     */
    public ArrayList<ChatMessage> messages = null;
    public LayoutInflater layoutInflater = null;
    public long recordStartTime = 0;
    /**
     * Animated header; onResponseData swaps it for a random animation from iconIdsA after a usable
     * result and from iconIdsB otherwise.
     */
    public GifView logoView = null;
    public EditText inputEditText = null;
    /**
     * Toggle between typing and voice; its Integer tag holds the mode, 0 for text and 1 for voice,
     * and InputToggleClickListener reads and flips it.
     */
    public View inputLayout = null;
    public SpeechTranslator audioTranslator = null;
    public AsrHelper asrRecognizer = null;
    /**
     * Both translators are created in onViewCreated only when activity.apiKeyLoaded is true and
     * stay null otherwise, so the code that uses them checks apiKeyLoaded first.
     */
    public MLRemoteTranslator enToZhTranslator = null;
    public MLRemoteTranslator zhToEnTranslator = null;
    /**
     * Working folder MainApp.filesDir + "/usertemp/" with a trailing slash, which is why callers
     * join file names onto it directly.
     */
    public String cacheDir;
    /**
     * Message whose audio mediaPlayer is playing; playAudio clears its playing flag before
     * switching to another message.
     */
    public ChatMessage currentMessage = null;
    public TtsSpeaker ttsEngine = null;
    /**
     * Single player shared by all audio bubbles; it is null before onViewCreated and after
     * onDestroy, and playAudio then does nothing.
     */
    public MediaPlayer mediaPlayer = null;
    public Button speakButton = null;
    /**
     * Recorder used when apiKeyLoaded is false; it is set when a recording starts and set back to
     * null when the button is released or the fragment is destroyed.
     */
    public AudioRecorder localRecorder = null;
    /**
     * Destination of the camera photo and of the crop output; it is set before the camera or crop
     * activity starts and read back when result code 6 arrives.
     */
    public Uri imageUri = null;
    /**
     * Chosen input language: rbEn means an English source and rbZH a Chinese source, and each
     * translation path reads it at the moment of the request.
     */
    public RadioGroup languageGroup = null;

    static {
        DEFAULT_INDEX = 0;
    }

    // 通过服务器翻译文本
    public static void translateText(fanyi fragment, String source, String target, String text, boolean noTts) {
        HashMap<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("target", target);
        params.put("usrtext", text);
        if (noTts) {
            params.put("notts", "1");
        }
        HttpRequestTask http = new HttpRequestTask("https://api.backend.example/v3/Ufiles2/translatetext",
                35, params, fragment.activity);
        // The ScoreParams carry cacheDir as the path, so there is no local file to attach for a
        // text request.
        http.scoreParams = new HttpRequestTask.ScoreParams("", "", "", fragment.cacheDir);
        http.executeOnExecutor(TaskExecutors.taskExecutor);
    }

    // 上传录音并通过服务器翻译
    public static void uploadAudioTranslation(fanyi fragment, int mode, String fileName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("format", "pcm");
        if (mode == 1) {
            params.put("source", "en");
            params.put("target", "zh");
        } else {
            params.put("source", "zh");
            params.put("target", "en");
        }
        HttpRequestTask http = new HttpRequestTask("https://api.backend.example/v3/Ufiles2/translateaudio",
                36, params, fragment.activity);
        // The clip is expected at cacheDir + fileName + ".wav"; for fileName "ab12cd34" that is
        // .../usertemp/ab12cd34.wav.
        String filePath = AudioConverter.buildPath(new StringBuilder(), fragment.cacheDir, fileName, ".wav");
        http.scoreParams = new HttpRequestTask.ScoreParams("AudioTranslate", fileName, "", filePath);
        http.executeOnExecutor(TaskExecutors.taskExecutor);
    }

    // 通过云端翻译文本：mode 1 英译中，其他中译英
    public static void cloudTranslate(String key, String region, int mode, String text, HttpRequestTask2.HttpListener listener) {
        String url = mode == 1 ? "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=en&to=zh-Hans"
                : "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=zh-Hans&to=en";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Ocp-Apim-Subscription-Key", key);
        headers.put("Ocp-Apim-Subscription-Region", region);
        JSONArray body = new JSONArray();
        try {
            body.put(new JSONObject().put("Text", text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Code 4 goes to HttpRequestTask2 with the headers and the serialized body, and the task
        // runs on the same executor as the backend requests.
        new HttpRequestTask2(url, 4, headers, body.toString(), listener).executeOnExecutor(TaskExecutors.taskExecutor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        AppConfig.ensureDirectory(MainApp.filesDir + "/usertemp");

        if (localRecorder != null) {
            localRecorder.release();
            localRecorder = null;
        }
        if (mediaPlayer != null) {
            // The player is stopped first if it is busy, then released so its native resources are
            // returned.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (enToZhTranslator != null) {
            enToZhTranslator.stop();
        }
        if (zhToEnTranslator != null) {
            zhToEnTranslator.stop();
        }
        if (ttsEngine != null) {
            if (ttsEngine.engine != null) {
                ttsEngine.engine.shutdown();
            }
        }
        if (asrRecognizer != null) {
            if (asrRecognizer.recognizer != null) {
                asrRecognizer.recognizer.destroy();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        TAG = "Translate";
        layoutId = R.layout.fragment_fanyi;
        return inflater.inflate(R.layout.fragment_fanyi, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 6:
                // 裁剪完成的情况
                if (resultCode == Activity.RESULT_OK) {
                    // imageUri is where the crop wrote its output; without it there is nothing to
                    // decode.
                    if (imageUri == null) {
                        return;
                    }

                    Bitmap bitmap = null;
                    try {
                        // From API 28 ImageDecoder is used, with sRGB output and the software
                        // allocator, so the pixels sit in ordinary memory rather than in a
                        // hardware bitmap.
                        if (Build.VERSION.SDK_INT >= 28) {
                            bitmap = ImageDecoder.decodeBitmap(
                                    ImageDecoder.createSource(activity.getContentResolver(), imageUri),
                                    new ImageDecoder.OnHeaderDecodedListener() {
                                        @Override
                                        public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                                            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                                        }
                                    }
                            );
                        } else {
                            // Older versions decode the stream directly, and try-with-resources
                            // closes the stream even when decoding fails.
                            try (InputStream is = activity.getContentResolver().openInputStream(imageUri)) {
                                bitmap = BitmapFactory.decodeStream(is);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // An image that cannot be read ends the flow silently, with nothing added to
                    // the list.
                    if (bitmap == null) {
                        return;
                    }

                    String fileName = "";
                    String filePath = "";

                    // 先在列表中显示用户的图片
                    ChatMessage rightItem = new ChatMessage();
                    rightItem.isSystem = 0;
                    rightItem.contentType = 2;
                    rightItem.text = "";
                    rightItem.bitmap = bitmap;
                    messages.add(rightItem);
                    chatAdapter.notifyDataSetChanged();

                    // The upload name is a month-day_hour-minute-second stamp from the default
                    // locale, followed by six random characters, so two crops made in the same
                    // second differ in the random part.
                    fileName = AudioConverter.newBuilder(new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault())
                                    .format(new Date()))
                            .append(AppConfig.randomString(6))
                            .toString();
                    filePath = AudioConverter.appendPath(new StringBuilder(), cacheDir, fileName);

                    try {
                        OutputStream fos = new FileOutputStream(filePath);
                        // The crop is first saved at quality 100; the loop below recompresses only
                        // if the result is over the size limit.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    File file = new File(filePath);
                    if (file.exists() && file.isFile()) {
                        // Each pass halves width and height through inSampleSize 2 and rewrites
                        // the file at quality 90, repeating until the file is at most 3,000,000
                        // bytes. For example, a 4000×3000 image becomes 2000×1500 on the first
                        // pass and, if still too large, 1000×750 on the next.
                        while (true) {
                            // 文件大于约3M时，进行压缩
                            if (file.length() <= 3000000L) {
                                break;
                            }

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            options.inJustDecodeBounds = false;
                            // 图片的实际尺寸和返回的尺寸实际比例
                            options.inSampleSize = 2;
                            // 重新读取并返回处理后的图片
                            bitmap = BitmapFactory.decodeFile(filePath, options);
                            // 将处理后的图片覆盖保存到原文件
                            File fileNew = new File(filePath);
                            try {
                                FileOutputStream fos = new FileOutputStream(fileNew);
                                // 以JPEG格式压缩保存
                                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                                    fos.flush();
                                }
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (!file.exists() || !file.isFile()) {
                                break;
                            }
                        }
                    }

                    // The direction follows the radio group at upload time: rbEn sends en→zh and
                    // anything else zh→en.
                    HashMap<String, String> params = AudioConverter.newParams("format", "jpg");
                    HttpRequestTask.ScoreParams logItem = null;
                    if (languageGroup.getCheckedRadioButtonId() == R.id.rbEn) {
                        params.put("source", "en");
                        params.put("target", "zh");
                    } else {
                        languageGroup.getCheckedRadioButtonId();
                        params.put("source", "zh");
                        params.put("target", "en");
                    }
                    HttpRequestTask http = new HttpRequestTask(
                            "https://api.backend.example/v3/Ufiles2/translateimg",
                            37,
                            params, activity);
                    // Request code 37 matches the image branch of onResponseData, and the
                    // ScoreParams carry the saved file's name and path for the upload.
                    logItem = new HttpRequestTask.ScoreParams("ImgTranslate", fileName, "", filePath);
                    http.scoreParams = logItem;
                    http.executeOnExecutor(TaskExecutors.taskExecutor);

                    MainApp.settings.maybeShowPrompt(activity);
                }

                break;
            case 4: {
                // 相册的情况
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                File file = null;
                try {
                    file = activity.createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file != null && file.exists()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        imageUri = FileProvider.getUriForFile(activity, "com.brineria.xgntbkt.fileProvider", file);
                    } else {
                        imageUri = Uri.fromFile(file);
                    }
                    startCrop(uri);
                }
                break;
            }
            case 5:
                // 摄像头的情况
                if (resultCode == Activity.RESULT_OK) {
                    // After a camera shot the photo is already in imageUri, so it is cropped in
                    // place.
                    if (imageUri != null) {
                        startCrop(imageUri);
                    }
                }
                break;
        }
    }

    @Override
    public void onResponseData(int receiveCode, String dataName, JSONArray resultArray, String fileName, byte[] fileBytes) {
        String reply = "抱歉，我也没看懂，您可以再试试";
        String filename = fileName;
        // Content type of a finished reply: it stays 0 for plain text and becomes 3 when a local
        // audio file at fileName can be attached.
        int iconid = 0;
        boolean success = false;
        // 为 true 时直接添加回复，否则等待语音下载完成后再添加
        boolean isfinish = false;
        ChatMessage temp = null;
        switch (receiveCode) {
            case 35:
                // 文本翻译结果
                if (resultArray.optInt(0, -1) == 0) {
                    String translatein = resultArray.optString(1, "");
                    if (translatein.trim().length() > 0) {
                        reply = translatein;
                        String ttsFile = resultArray.optString(2, "");
                        String audioUrl = resultArray.optString(3, "");
                        if (audioUrl.trim().length() > 0) {
                            String audioPath = AudioConverter.appendPath(new StringBuilder(), cacheDir, ttsFile);
                            new FileDownloadTask(new AudioCallback(audioPath, reply)).executeOnExecutor(TaskExecutors.taskExecutor, audioUrl, audioPath);
                        } else {
                            // The local audio file is attached only if it exists and is non-empty;
                            // otherwise filename is cleared so the bubble carries no path.
                            File audioFile = new File(fileName);
                            if (audioFile.exists() && audioFile.length() > 0) {
                                iconid = 3;
                            } else {
                                filename = "";
                            }
                            isfinish = true;
                        }
                        success = true;
                    } else {
                        reply = "没理解你说的意思。";
                        filename = "";
                        isfinish = true;
                    }
                } else {
                    reply = "不知道你在说什么。";
                    filename = "";
                    isfinish = true;
                }
                break;
            case 36:
                // 语音翻译结果
                if (resultArray.optInt(0, -1) == 0) {
                    reply = resultArray.optString(1, "");
                    if (reply.trim().length() > 0) {
                        String ttsFile = resultArray.optString(2, "");
                        String audioUrl = resultArray.optString(3, "");
                        if (audioUrl.trim().length() > 0) {
                            String audioPath = AudioConverter.appendPath(new StringBuilder(), cacheDir, ttsFile);
                            new FileDownloadTask(new AudioCallback(audioPath, reply)).executeOnExecutor(TaskExecutors.taskExecutor, audioUrl, audioPath);
                        } else {
                            File audioFile = new File(fileName);
                            if (audioFile.exists() && audioFile.length() > 0) {
                                iconid = 3;
                            } else {
                                filename = "";
                            }
                            isfinish = true;
                        }
                        success = true;
                    } else {
                        reply = "抱歉，我没听清楚，您可以再试试";
                        filename = "";
                        isfinish = true;
                    }
                } else {
                    reply = "抱歉，我没听出来，您可以再试试";
                    filename = "";
                    isfinish = true;
                }
                break;
            case 37: {
                // 图片翻译结果
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 抗锯齿
                paint.setColor(getResources().getColor(R.color.colorRed));
                Paint boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 抗锯齿
                boldPaint.setStyle(Paint.Style.STROKE);
                // 线条颜色
                boldPaint.setColor(Color.GREEN);
                switch (resultArray.optInt(0, -1)) {
                    case 0: {
                        // On status 0, blocks is an array of objects holding TargetText and an X,
                        // Y, W, H box measured in the source image, which is read from cacheDir +
                        // srcImg.
                        JSONArray blocks = resultArray.optJSONArray(1);
                        String srcImg = resultArray.optString(2, "");
                        Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + srcImg);
                        // The decoded bitmap is copied as mutable ARGB_8888 because a Canvas can
                        // only draw into a mutable bitmap.
                        bitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(bitmap);

                        // 按图片大小确定边框线宽
                        int bsize = Math.min(canvas.getWidth(), canvas.getHeight());
                        float bwidth;
                        if (bsize < 200) {
                            bwidth = 1f;
                        } else if (bsize < 500) {
                            bwidth = 2f;
                        } else if (bsize < 800) {
                            bwidth = 3f;
                        } else if (bsize < 1200) {
                            bwidth = 4f;
                        } else if (bsize < 1600) {
                            bwidth = 5f;
                        } else {
                            bwidth = 6f;
                        }
                        boldPaint.setStrokeWidth(bwidth);

                        StringBuilder sb = new StringBuilder();
                        // Each block's translation is added to the reply, followed by a space, and
                        // drawn at its box on the image.
                        for (int i = 0; i < blocks.length(); i++) {
                            JSONObject block = blocks.optJSONObject(i);
                            String text = block.optString("TargetText", "");
                            sb.append(text).append(" ");
                            int x = block.optInt("X", 0);
                            int y = block.optInt("Y", 0);
                            int w = block.optInt("W", 0);
                            int h = block.optInt("H", 0);
                            canvas.drawRoundRect(new RectF(x, y, x + w, y + h), bwidth * 2, bwidth * 2, boldPaint);
                            // Boxes more than 1.5 times taller than wide count as vertical text; w
                            // 40 and h 100 qualify because 100 > 60. After the 90° rotation, the
                            // local point (y, −x−w) lands at (x+w, y) on the image, so the
                            // baseline starts at the box's top-right corner and runs downward,
                            // with the font fitted to h. Rotating back by −90° restores the canvas
                            // for the next block.
                            if (h > w * 1.5) {
                                // 竖排文字：旋转画布后绘制
                                fitTextSize(paint, h, text);
                                canvas.rotate(90f);
                                Rect rectBounds = new Rect(y, -x - w, y + h, -x);
                                paint.getTextBounds(text, 0, text.length(), rectBounds);
                                canvas.drawText(text, y, -x - w, paint);
                                canvas.rotate(-90f);
                            } else {
                                fitTextSize(paint, w, text);
                                Rect rectBounds = new Rect(x, y, x + w, y + h);
                                paint.getTextBounds(text, 0, text.length(), rectBounds);
                                canvas.drawText(text, x, y, paint);
                            }
                        }

                        // If every block's text is blank, or there are no blocks, nothing was
                        // read: the annotated image is not added and only the apology text is.
                        if (sb.toString().trim().length() > 0) {
                            success = true;
                            reply = sb.toString();
                        } else {
                            reply = "抱歉，我可能有点看不清楚，您可以再试试。";
                        }

                        // On success the annotated copy is added as a reply image bubble, ahead of
                        // the text reply.
                        if (success) {
                            ChatMessage rightItem = new ChatMessage();
                            rightItem.isSystem = 1;
                            rightItem.contentType = 2;
                            rightItem.text = "";
                            rightItem.bitmap = bitmap;
                            messages.add(rightItem);
                        }
                        break;
                    }
                    case 1: {
                        // Status 1 carries only the recognized source text. It is echoed back
                        // inside a sentence, with ASCII periods turned into Chinese full stops.
                        String srcText = resultArray.optString(1, "");
                        if (srcText.trim().length() > 0) {
                            reply = AudioConverter.joinAll("这好像是", srcText.replace(".", "。"), "我不知道怎么翻译，您可以再试试。");
                        } else {
                            reply = "抱歉，我可能有点看不清楚，您可以再试试。";
                        }
                        break;
                    }
                    default:
                        reply = "抱歉，我也没看懂，您可以再试试";
                        break;
                }

                // The image branch appends its own text reply and leaves isfinish false, so the
                // common block below adds nothing more.
                temp = new ChatMessage();
                temp.isSystem = 1;
                temp.contentType = 0;
                temp.text = reply;
                messages.add(temp);
                chatAdapter.notifyDataSetChanged();
                break;
            }
            case 41:
                // 翻译结果，可能附带语音地址
                if (resultArray.optInt(0, -1) == 0) {
                    // Like 35, but ASCII periods in the translation become Chinese full stops; a
                    // non-zero status keeps the default apology reply.
                    String translatein = resultArray.optString(1, "");
                    if (translatein.trim().length() > 0) {
                        reply = translatein.replace(".", "。");
                        String ttsFile = resultArray.optString(2, "");
                        String audioUrl = resultArray.optString(3, "");
                        if (audioUrl.trim().length() > 0) {
                            String audioPath = AudioConverter.appendPath(new StringBuilder(), cacheDir, ttsFile);
                            new FileDownloadTask(new AudioCallback(audioPath, reply)).executeOnExecutor(TaskExecutors.taskExecutor, audioUrl, audioPath);
                        } else {
                            File audioFile = new File(fileName);
                            if (audioFile.exists() && audioFile.length() > 0) {
                                iconid = 3;
                            } else {
                                filename = "";
                            }
                            isfinish = true;
                        }
                        success = true;
                    } else {
                        reply = "抱歉，我看不清楚，您可以再试试。";
                        filename = "";
                        isfinish = true;
                    }
                } else {
                    filename = "";
                    isfinish = true;
                }
                break;
            case 51:
                // 识别出的中文，交给本地翻译引擎译为英文
                if (activity.apiKeyLoaded) {
                    if (resultArray.optInt(0, -1) == 0) {
                        String tempzh = resultArray.optString(1, "");
                        if (tempzh.trim().length() > 0) {
                            // The term is replaced with a fixed Latin spelling before the text is
                            // translated.
                            tempzh = tempzh.replace("小鱿", "XIAOYOU");
                            zhToEnTranslator.asyncTranslate(tempzh)
                                    .addOnSuccessListener(new TranslateResultListener(this, tempzh))
                                    .addOnFailureListener(new ErrorMessageListener(this, tempzh));
                            success = true;
                        } else {
                            reply = "没理解你说的意思。";
                        }
                    } else {
                        reply = "不知道你在说什么。";
                    }
                    // Only failures are reported here, as a plain text reply; successful
                    // translations are reported by the listeners.
                    if (!success) {
                        temp = new ChatMessage();
                        temp.isSystem = 1;
                        temp.contentType = 0;
                        temp.text = reply;
                        messages.add(temp);
                        chatAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 69:
                // 识别出的中文，交给云端翻译译为英文
                if (activity.hasApiKey) {
                    if (resultArray.optInt(0, -1) == 0) {
                        String tempzh = resultArray.optString(1, "");
                        if (tempzh.trim().length() > 0) {
                            tempzh = tempzh.replace("小鱿", "XIAOYOU");
                            cloudTranslate(activity.apiSecretKey, activity.shareUrl, 0, tempzh, new TranslateCallback(tempzh, "", false));
                            success = true;
                        } else {
                            reply = "没理解你说的意思。";
                        }
                    } else {
                        reply = "不知道你在说什么。";
                    }
                    if (!success) {
                        temp = new ChatMessage();
                        temp.isSystem = 1;
                        temp.contentType = 0;
                        temp.text = reply;
                        messages.add(temp);
                        chatAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }

        // Replies that are not waiting for a download are appended here. playAudio then plays the
        // ones that carry audio and refreshes the list.
        if (isfinish) {
            temp = new ChatMessage();
            temp.isSystem = 1;
            temp.contentType = iconid;
            temp.text = reply;
            temp.filePath = filename;
            messages.add(temp);
            playAudio(temp);
        }

        // success picks the animation pool, iconIdsA for a usable result and iconIdsB otherwise,
        // and a random entry is taken from it.
        Random random = new Random();
        if (success) {
            logoView.setMovieResource(IconIdTable.iconIdsA[random.nextInt(IconIdTable.iconIdsA.length)]);
        } else {
            logoView.setMovieResource(IconIdTable.iconIdsB[random.nextInt(IconIdTable.iconIdsB.length)]);
        }
    }

    // 录音文件交给语音翻译器处理
    public final void translateAudioFile(int mode, String fileName) {
        audioTranslator = null;
        String inputPath = AudioConverter.buildPath(new StringBuilder(), cacheDir, fileName, ".wav");
        String outputPath = cacheDir + AppConfig.randomString(8) + "_out.wav";
        ChatMessage rightItem = new ChatMessage();
        SpeechTranslator translator = new SpeechTranslator(activity.apiKeyId, activity.apiToken, mode, inputPath, outputPath,
                new ItemActionRunner(this, rightItem, outputPath, mode, fileName));
        audioTranslator = translator;
        new SpeechTranslator.RecognizeTask(new ItemClickAdapter(translator), translator.recognizer)
                .executeOnExecutor(TaskExecutors.taskExecutor);
    }

    /**
     * Plays a voice (1) or voiced text (3) message through the shared mediaPlayer. It stops
     * whatever was playing and moves the playing flag from currentMessage to this message, so the
     * previous bubble stops animating. A missing file, or an IOException from setDataSource or
     * prepare, clears the flag again. Other content types only refresh the list. If mediaPlayer is
     * null, an audio message gets neither playback nor a refresh.
     */
    public final void playAudio(ChatMessage chatItem) {
        if (chatItem.contentType == 1 || chatItem.contentType == 3) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                if (currentMessage != null) {
                    currentMessage.playing = false;
                }

                currentMessage = chatItem;
                chatItem.playing = true;
                // reset returns the player to its idle state, which is required before
                // setDataSource can be called again.
                mediaPlayer.reset();
                try {
                    // The completion listener is attached before playback starts so it receives
                    // this message.
                    mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, chatItem));

                    File file = new File(chatItem.filePath);
                    if (file.exists()) {
                        mediaPlayer.setDataSource(chatItem.filePath);
                        // prepare is synchronous here, so the data is ready by the time start
                        // runs.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } else {
                        chatItem.playing = false;
                    }
                } catch (IOException ex) {
                    chatItem.playing = false;
                }

                chatAdapter.notifyDataSetChanged();
            }
        } else {
            chatAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cacheDir = AudioConverter.appendPath(new StringBuilder(), MainApp.filesDir, "/usertemp/");
        File folder = new File(cacheDir);
        if (folder.exists() || folder.mkdirs()) {
            mediaPlayer = new MediaPlayer();
            ListView lvContent = rootView.findViewById(R.id.lvContent);
            inputLayout = rootView.findViewById(R.id.vInput);
            inputEditText = rootView.findViewById(R.id.edInput);
            speakButton = rootView.findViewById(R.id.btSay);
            View imageLayout = rootView.findViewById(R.id.vSend);
            Button sendButton = rootView.findViewById(R.id.btSend);
            languageGroup = rootView.findViewById(R.id.rgLanguage);
            currentMessage = null;
            localRecorder = null;
            logoView = rootView.findViewById(R.id.ivLogo);
            Random random = new Random();
            logoView.setMovieResource(IconIdTable.iconIdsA[random.nextInt(IconIdTable.iconIdsA.length)]);
            // Tag 0 starts the input in text mode with the speak button hidden;
            // InputToggleClickListener flips it.
            inputLayout.setTag(0);
            inputLayout.setOnClickListener(new InputToggleClickListener());
            speakButton.setVisibility(View.GONE);
            // Touch handling, not a click, drives recording, so a press and a release are both
            // seen.
            speakButton.setOnTouchListener(new RecordTouchListener());
            sendButton.setOnClickListener(new SendClickListener());
            messages = new ArrayList<>();
            // ChatAdapter wraps this same messages list, so appending to messages and calling
            // notifyDataSetChanged is enough to show a new row.
            lvContent.setAdapter(chatAdapter = new ChatAdapter(messages));
            lvContent.setOnItemClickListener(new ItemClickListener());
            lvContent.setOnItemLongClickListener(new CopyItemLongClickListener());
            LinearLayout modeLayout = rootView.findViewById(R.id.llMode);
            modeLayout.setVisibility(View.GONE);
            TextView tvLanguage = rootView.findViewById(R.id.tvLanguage);
            languageGroup.setOnCheckedChangeListener(new InputModeListener(tvLanguage));
            imageLayout.setOnClickListener(new ImageTranslateClickListener());
            enToZhTranslator = null;
            zhToEnTranslator = null;
            audioTranslator = null;
            if (activity.apiKeyLoaded) {
                // One remote translator is built per direction, zh→en and en→zh, so the send and
                // recognition paths choose by source language without rebuilding settings.
                MLRemoteTranslateSetting zhToEnSetting = new MLRemoteTranslateSetting.Factory().setSourceLangCode("zh").setTargetLangCode("en").create();
                zhToEnTranslator = MLTranslatorFactory.getInstance().getRemoteTranslator(zhToEnSetting);
                MLRemoteTranslateSetting enToZhSetting = new MLRemoteTranslateSetting.Factory().setSourceLangCode("en").setTargetLangCode("zh").create();
                enToZhTranslator = MLTranslatorFactory.getInstance().getRemoteTranslator(enToZhSetting);
                ttsEngine = new TtsSpeaker(new TtsCallback());
                asrRecognizer = new AsrHelper(activity, new AsrCallback());
            }
        }
    }

    /**
     * Opens a system crop activity on filePath with request code 6. It asks the activity to write
     * a JPEG into imageUri instead of returning data, so imageUri must be set first. Every
     * activity that can handle the crop action is granted read and write access to imageUri, which
     * is a FileProvider URI on API 24 and up. If no activity handles the action, nothing starts
     * and no message is shown.
     */
    public final void startCrop(Uri filePath) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        // 设置类型为图片格式类型
        cropIntent.setDataAndType(filePath, "image/*");
        // 可裁剪
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("output", imageUri);
        cropIntent.putExtra("circleCrop", true);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("noFaceDetection", true); // 不做人脸识别

        // 为可处理裁剪的应用授予读写权限
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        if (resInfoList.size() > 0) {
            startActivityForResult(cropIntent, 6);
        }
    }

    // 按文本框宽度调整字号
    public final void fitTextSize(Paint paint, float size, String text) {
        paint.setTextSize(48.0F);
        Rect rect = new Rect();
        int length = text.length();
        int language = 0;
        paint.getTextBounds(text, 0, length, rect);
        if (languageGroup.getCheckedRadioButtonId() == R.id.rbEn) {
            language = 2;
        } else if (languageGroup.getCheckedRadioButtonId() == R.id.rbZH) {
            language = 1;
        }
        paint.setTextSize((float) (size * (language == 2 ? 28.799999999999997 : 43.2) / rect.width()));
    }

    public class AsrCallback implements AsrHelper.RecognitionCallback {
        public final fanyi outer = fanyi.this;
    }

    public class TtsCallback implements TtsSpeaker.Listener {
        public final fanyi outer = fanyi.this;
    }

    public class TranslateCallback implements HttpRequestTask2.HttpListener {
        public final String sourceText;
        public final String speechText;

        @Override
        public void onResponse(HttpRequestTask2 task, HttpRequestTask2.ResponseHolder response) {
            String reply;
            int state;
            if (response != null && !TextUtils.isEmpty(response.content)) {
                reply = "";
                state = 2;
                try {
                    JSONArray translations = new JSONArray(response.content).optJSONObject(0)
                            .optJSONArray("translations");
                    if (translations != null) {
                        reply = translations.optJSONObject(0).optString("text", "");
                    } else {
                        reply = "";
                    }
                    state = 0;
                } catch (JSONException e) {
                }
            } else {
                reply = "";
                state = 1;
            }

            boolean failed;
            if (state == 0) {
                if (reply.trim().length() > 0) {
                    // For English input SendClickListener passes the original text as speechText,
                    // so for "good morning" the English source is synthesized while the reply
                    // holds the Chinese translation. Chinese input passes "", so the English reply
                    // is spoken.
                    String speakText = speechText.equals("") ? reply : speechText;
                    String audioPath = fanyi.this.cacheDir + AppConfig.randomString(8) + ".mp3";
                    AsyncTask<String, Integer, String> ssTask = new SpeechSynthesisTask(new ResponseCallback(fanyi.this, reply, audioPath));
                    ssTask.executeOnExecutor(TaskExecutors.taskExecutor, activity.apiKeyId, activity.apiToken, audioPath, speakText);
                    failed = false;
                } else {
                    reply = "没理解你说的意思。";
                    failed = true;
                }
            } else {
                reply = "不知道你在说什么。";
                failed = true;
            }

            // Only failures add a bubble here; on success, the reply and its audio path go to
            // ResponseCallback.
            if (failed) {
                ChatMessage leftItem = new ChatMessage();
                leftItem.isSystem = 1;
                leftItem.contentType = 0;
                leftItem.text = reply;
                leftItem.filePath = "";
                messages.add(leftItem);
                chatAdapter.notifyDataSetChanged();
            }
        }

        public TranslateCallback(String copyFrom, String copyTo, boolean speakText) {
            sourceText = copyFrom;
            speechText = copyTo;
        }

        @Override
        public void onCancel(String message) {
        }

        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onProgress(URL url, int finished, int total) {
        }
    }

    /**
     * Appends a reply once FileDownloadTask has finished saving the audio, then plays it. Whether
     * audio is attached depends on a file existing at filePath: contentType 3 with the path if it
     * does, otherwise 0 as plain text.
     */
    public class AudioCallback implements FileDownloadTask.OnPostExecuteListener {
        public final String filePath;
        public final String text;

        public AudioCallback(String fileName, String content) {
            filePath = fileName;
            text = content;
        }

        @Override
        public void onPostProgress(Integer... progress) {
        }

        @Override
        public void onPostResult(String result) {
            ChatMessage leftItem = new ChatMessage();
            leftItem.isSystem = 1;
            leftItem.text = text;
            File audioFile = new File(filePath);
            if (audioFile.exists()) {
                leftItem.contentType = 3;
                leftItem.filePath = filePath;
            } else {
                leftItem.contentType = 0;
            }
            messages.add(leftItem);
            playAudio(leftItem);
        }
    }

    /**
     * Starts recording once RECORD_AUDIO is granted for request code 9. rbZH records Chinese
     * (zh-CN, xgnlx 0) and anything else English (en-US, xgnlx 1). With apiKeyLoaded, currentText
     * on asrRecognizer is set to a random 8-character name and a SpeechRecognizeThread is started
     * on cacheDir. Otherwise the shared AudioRecorder records to cacheDir + a random name, and
     * RecordingSaveTask receives that name and xgnlx. A denied permission only shows a toast.
     */
    public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
        public final fanyi outer = fanyi.this;
        @Override
        public void onPermissionResult(int code, int[] permissions) {
            switch (code) {
                case 9:
                    if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                        String language;
                        int xgnlx;
                        if (languageGroup.getCheckedRadioButtonId() == R.id.rbZH) {
                            language = "zh-CN";
                            xgnlx = 0;
                        } else {
                            language = "en-US";
                            xgnlx = 1;
                        }

                        if (activity.apiKeyLoaded) {
                            asrRecognizer.currentText = AppConfig.randomString(8);
                            new SpeechRecognizeThread(asrRecognizer, cacheDir, 0, xgnlx, language).start();
                        } else {
                            recordStartTime = System.currentTimeMillis();
                            // The recorder comes from AudioRecorder.InstanceHolder only when none
                            // is held; RecordTouchListener sets the field back to null on release.
                            if (localRecorder == null) {
                                localRecorder = AudioRecorder.InstanceHolder.INSTANCE;
                            }
                            String fileName = AppConfig.randomString(8);
                            String filePath = AudioConverter.appendPath(new StringBuilder(), cacheDir, fileName);
                            localRecorder.recordTo(filePath, new RecordingSaveTask(this, fileName, xgnlx));
                            localRecorder.setListener(null);
                        }
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * A long press copies text bubbles (contentType 0 or 3) to the clipboard, reading the text
     * from the row's TextView through its ViewHolder, and returns true so the press is consumed.
     * Images and voice clips return false. The toast shows even when the clipboard service is
     * unavailable.
     */
    public class CopyItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ChatMessage data = messages.get(position);
            switch (data.contentType) {
                case 0:
                case 3:
                    ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) view.getTag();
                    ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (manager != null) {
                        ClipData clipData = ClipData.newHtmlText(null, holder.messageText.getText().toString(), null);
                        manager.setPrimaryClip(clipData);
                    }
                    Toast.makeText(activity, "文本已复制。", Toast.LENGTH_SHORT).show();
                    return true;
            }
            return false;
        }
    }

    /**
     * Handles the choice from the image source dialog opened with caller 11: 1 asks for the camera
     * permission with code 7, 0 for storage read with code 15, and any other result does nothing.
     */
    public class ImageSourceCallback implements MessageDialog.ResultCallback {
        @Override
        public void onResult(int resultCode, int caller, String selectedItem) {
            if (caller == 11) {
                switch (resultCode) {
                    case 1:
                        activity.askPermissions(7, new ImagePermissionCallback(), Manifest.permission.CAMERA);
                        break;
                    case 0:
                        activity.askPermissions(15, new ImagePermissionCallback(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Opens the camera or the gallery once the matching permission is granted, using request
         * codes 5 and 4, which onActivityResult expects.
         */
        public class ImagePermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int code, int[] permissions) {
                switch (code) {
                    case 7:
                        // 拍照
                        if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                            // The camera writes the full-size photo into a new file through
                            // EXTRA_OUTPUT, so the file and imageUri are prepared before launch;
                            // the later crop reuses that imageUri.
                            File imageFile = null;
                            try {
                                imageFile = activity.createImageFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (imageFile != null && imageFile.exists()) {
                                Intent toCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (Build.VERSION.SDK_INT >= 24) {
                                    imageUri = FileProvider.getUriForFile(activity, "com.brineria.xgntbkt.fileProvider", imageFile);
                                    toCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                } else {
                                    imageUri = Uri.fromFile(imageFile);
                                }
                                toCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                // resolveActivity guards against devices with no camera app, where
                                // startActivityForResult would throw ActivityNotFoundException.
                                if (toCamera.resolveActivity(activity.getPackageManager()) != null) {
                                    startActivityForResult(toCamera, 5);
                                }
                            }
                        } else {
                            Toast.makeText(activity, "您拒绝了权限申请，可能无法打开相机拍照！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 15:
                        // 相册
                        if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                            Intent toGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            toGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            startActivityForResult(toGallery, 4);
                        } else {
                            Toast.makeText(activity, "您拒绝了权限申请，可能无法打开相册！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    }

    public class ImageTranslateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClickSound();

            // Caller id 11 is how ImageSourceCallback recognizes results from this dialog.
            new MessageDialog(activity, "图片翻译", "请获取图片", null, 11, new ImageSourceCallback()).show();
        }
    }

    /**
     * Press to record, release to stop. ACTION_DOWN requests RECORD_AUDIO with code 9, and
     * recording starts in RecordPermissionCallback. A release or cancel stops the local recorder
     * when apiKeyLoaded is false. Returning false leaves the event to the button's own touch
     * handling.
     */
    public class RecordTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activity.askPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!activity.apiKeyLoaded) {
                        if (localRecorder != null) {
                            try {
                                // An IllegalStateException from stop is logged, and the field is
                                // still cleared so the next press starts again.
                                localRecorder.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            localRecorder = null;
                            MainApp.settings.maybeShowPrompt(activity);
                        }
                    }
                    break;
            }
            return false;
        }
    }

    public class SendClickListener implements View.OnClickListener {
        public final fanyi outer = fanyi.this;
        @Override
        public void onClick(View v) {
            String inputText = inputEditText.getText().toString();
            if (inputText.length() > 0) {
                // 将回车换行改为空格
                String audioText = inputText.replaceAll("(\r\n|\r|\n|\n\r)", " ");
                if (audioText.trim().length() > 0) {
                    // 播放点击声音
                    activity.playClickSound();

                    // 判断源语言是否为英文
                    boolean sourceIsEnglish = false;
                    if (languageGroup.getCheckedRadioButtonId() != R.id.rbEn) {
                        if (languageGroup.getCheckedRadioButtonId() == R.id.rbZH) {
                            sourceIsEnglish = false;
                        } else {
                            // 不含中文时按英文处理
                            Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
                            Matcher m = p.matcher(audioText);
                            sourceIsEnglish = !m.find();
                        }
                    } else {
                        sourceIsEnglish = true;
                    }
                    if (sourceIsEnglish) {
                        if (activity.apiKeyLoaded) {
                            enToZhTranslator.asyncTranslate(audioText)
                                    .addOnSuccessListener(new DirectTranslationSuccessListener(this, audioText))
                                    .addOnFailureListener(new TranslateFallbackListener(this, audioText));
                        } else {
                            if (activity.hasApiKey) {
                                // Passing the English text as speechText makes TranslateCallback
                                // synthesize the source rather than the Chinese reply.
                                cloudTranslate(activity.apiSecretKey, activity.shareUrl, 1, audioText, new TranslateCallback(audioText, audioText, false));
                            } else {
                                translateText(fanyi.this, "en", "zh", audioText, false);
                            }
                        }
                    } else {
                        if (activity.apiKeyLoaded) {
                            zhToEnTranslator.asyncTranslate(audioText)
                                    .addOnSuccessListener(new TranslationResultListener(this))
                                    .addOnFailureListener(new ZhToEnFailureListener(this, audioText));
                        } else {
                            if (activity.hasApiKey) {
                                cloudTranslate(activity.apiSecretKey, activity.shareUrl, 0, audioText, new TranslateCallback(audioText, "", false));
                            } else {
                                translateText(fanyi.this, "zh", "en", audioText, false);
                            }
                        }
                    }

                    // The bubble shows inputText with its original line breaks and is added after
                    // the request is sent; whichever path answers appends the reply later.
                    ChatMessage rightItem = new ChatMessage();
                    rightItem.isSystem = 0;
                    rightItem.contentType = 0;
                    rightItem.text = inputText;
                    messages.add(rightItem);
                    inputEditText.setText("");
                    chatAdapter.notifyDataSetChanged();

                    MainApp.settings.maybeShowPrompt(activity);
                }
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            final ChatMessage data = messages.get(position);
            switch (data.contentType) {
                case 1:
                case 3:
                    playAudio(data);
                    break;
                case 2:
                    ArrayList<Bitmap> bitmaps = new ArrayList<>();
                    int currentIndex = 0;
                    int dataIndex = 0;
                    // currentIndex is the tapped image's position among images only. With messages
                    // [text, image, text, image, image] and a tap at position 3, currentIndex is 1
                    // and the counter shows "2/3", since currentIndex + 1 is added before the
                    // string is joined.
                    for (int i = 0; i < messages.size(); i++) {
                        ChatMessage item = messages.get(i);
                        if (item.contentType == 2) {
                            if (i == position) {
                                currentIndex = dataIndex;
                            }
                            bitmaps.add(item.bitmap);
                            dataIndex++;
                        }
                    }
                    // 以可缩放的图片页显示所有图片
                    DialogHost imageDialog = new DialogHost(activity);
                    List<Bitmap> dialogBitmaps = imageDialog.bitmaps;
                    // An existing list in the dialog is reused after being emptied, so earlier
                    // images are not shown twice.
                    if (dialogBitmaps == null) {
                        imageDialog.bitmaps = new LinkedList<>();
                    } else {
                        dialogBitmaps.clear();
                    }
                    imageDialog.bitmaps.addAll(bitmaps);
                    imageDialog.currentIndex = currentIndex;
                    String indexText = currentIndex + 1 + "/" + bitmaps.size();
                    imageDialog.countView.setText(indexText);
                    imageDialog.dialog.show();
                    ArrayList pages = (ArrayList) (imageDialog.pageViews = new ArrayList<>());
                    DialogHost.ImagePagerAdapter pagerAdapter = new DialogHost.ImagePagerAdapter(pages,
                            imageDialog.dialog);
                    // One page per bitmap, each a ZoomImageView inflated from item_scale_img; the
                    // pager then moves to currentIndex.
                    for (Bitmap bitmap : imageDialog.bitmaps) {
                        FrameLayout layout = (FrameLayout) View.inflate(imageDialog.activity,
                                R.layout.item_scale_img, null);
                        ((ZoomImageView) layout.findViewById(R.id.scale_image_view)).setImageBitmap(bitmap);
                        imageDialog.pageViews.add(layout);
                        imageDialog.pager.setAdapter(pagerAdapter);
                    }
                    imageDialog.pager.setCurrentItem(imageDialog.currentIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * List adapter that renders each ChatMessage as a bubble; the click listeners read messages
     * directly by position rather than through getItem.
     */
    public class ChatAdapter extends BaseAdapter {
        public final ArrayList<ChatMessage> items;

        public ChatAdapter(ArrayList<ChatMessage> list) {
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessage chatItem = items.get(position);

            ViewHolder holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_translate, parent, false);
                holder = new ViewHolder();
                holder.messageRow = convertView.findViewById(R.id.llTranslate);
                holder.systemAvatar = convertView.findViewById(R.id.ivSystem);
                holder.systemSpacer = convertView.findViewById(R.id.spSystem);
                holder.messageText = convertView.findViewById(R.id.tvInput);
                holder.userSpacer = convertView.findViewById(R.id.spUser);
                holder.userAvatar = convertView.findViewById(R.id.ivUser);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (chatItem.isSystem == 0) {
                holder.systemAvatar.setVisibility(View.INVISIBLE);
                holder.userAvatar.setVisibility(View.VISIBLE);
                holder.messageRow.setGravity(Gravity.RIGHT);
                LinearLayout.LayoutParams spacer1 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36), 0);
                holder.systemSpacer.setLayoutParams(spacer1);
                LinearLayout.LayoutParams spacer2 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), 0);
                holder.userSpacer.setLayoutParams(spacer2);
                holder.messageText.setBackgroundResource(R.drawable.shape_useritem);
                if (chatItem.contentType == 1 || chatItem.contentType == 3) {
                    // setCompoundDrawables uses the drawable's own bounds, so they are set to 16dp
                    // first. The animation runs while the message is playing and otherwise rests
                    // on frame 0.
                    Drawable sound = getResources().getDrawable(R.drawable.animation_sound_left);
                    sound.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    holder.messageText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    holder.messageText.setCompoundDrawables(null, null, sound, null);
                    AnimationDrawable draw = (AnimationDrawable) holder.messageText.getCompoundDrawables()[2];
                    if (draw != null) {
                        if (chatItem.playing) {
                            draw.start();
                        } else {
                            draw.selectDrawable(0);
                            draw.stop();
                        }
                    }
                } else {
                    holder.messageText.setCompoundDrawables(null, null, null, null);
                }
                holder.userAvatar.setImageResource(R.drawable.head_neutral);
            } else {
                holder.systemAvatar.setVisibility(View.VISIBLE);
                holder.userAvatar.setVisibility(View.INVISIBLE);
                holder.messageRow.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams spacer1 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36), 0);
                holder.userSpacer.setLayoutParams(spacer1);
                LinearLayout.LayoutParams spacer2 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), 0);
                holder.systemSpacer.setLayoutParams(spacer2);
                holder.messageText.setBackgroundResource(R.drawable.shape_systemitem);
                if (chatItem.contentType == 1 || chatItem.contentType == 3) {
                    Drawable sound = getResources().getDrawable(R.drawable.animation_sound_right);
                    sound.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    holder.messageText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    holder.messageText.setCompoundDrawables(sound, null, null, null);
                    AnimationDrawable draw = (AnimationDrawable) holder.messageText.getCompoundDrawables()[0];
                    if (draw != null) {
                        if (chatItem.playing) {
                            draw.start();
                        } else {
                            draw.selectDrawable(0);
                            draw.stop();
                        }
                    }
                } else {
                    holder.messageText.setCompoundDrawables(null, null, null, null);
                }
                holder.systemAvatar.setImageResource(R.drawable.ic_app_boy);
            }

            holder.messageText.setTextColor(getResources().getColor(R.color.colorLightBlack));
            switch (chatItem.contentType) {
                case 0:
                case 3:
                    holder.messageText.setText(chatItem.text);
                    break;
                case 1:
                    // duration is in milliseconds; one second is added before integer division, so
                    // 2500 ms shows 3" and 2000 ms also shows 3".
                    int seconds = (chatItem.duration + 1000) / 1000;
                    String text = String.format(Locale.CHINESE, "%d\"", seconds);
                    holder.messageText.setText(text);
                    break;
                case 2:
                    // Images are scaled to 400 px tall as the bubble's background: a 1200 px
                    // picture gets scale 3, and a 200 px one is enlarged 2 times. Below 80 px,
                    // where scale would fall under 0.2, the picture keeps its own size.
                    int width = chatItem.bitmap.getWidth();
                    double height = chatItem.bitmap.getHeight();
                    double scale = height / 400.0;
                    if (scale < 0.2) {
                        scale = 1.0;
                    }
                    Bitmap bitmap = Bitmap.createScaledBitmap(chatItem.bitmap, (int) (width / scale), (int) (height / scale), false);
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    holder.messageText.setBackground(drawable);
                    holder.messageText.setText("");
                    break;
                default:
                    break;
            }

            return convertView;
        }

        public class ViewHolder {
            public LinearLayout messageRow;
            public ImageView systemAvatar, userAvatar;
            public TextView messageText;
            public Space systemSpacer, userSpacer;
        }
    }

    /**
     * One chat entry. isSystem is 0 for the user's messages and 1 for replies. contentType is 0
     * for text, 1 for a voice clip labelled by duration in ms, 2 for an image in bitmap, and 3 for
     * text with an audio file at filePath. playing is set by playAudio and drives the bubble's
     * sound animation.
     */
    public static class ChatMessage {
        public int isSystem = 0;
        public int contentType = 0;
        public int duration = 0;
        public String text = "";
        public String filePath = "";
        public Bitmap bitmap = null;
        public boolean playing = false;
    }

    public class InputToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch ((int) v.getTag()) {
                case 0:
                    v.setTag(1);
                    v.setBackgroundResource(R.drawable.ic_send_keyboard);
                    inputEditText.setVisibility(View.GONE);
                    speakButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    v.setTag(0);
                    v.setBackgroundResource(R.drawable.ic_send_sound);
                    speakButton.setVisibility(View.GONE);
                    inputEditText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
