/*
 * Wraps HttpURLConnection in static helpers that each open one connection, send a GET or POST
 * (with an optional gzip-compressed body or a multipart file upload), and return an HttpRetData
 * instead of throwing. setConnHeader sets timeouts, gzip acceptance and the content type before
 * connect. StreamTool then decompresses the response based on its Content-Encoding header. Some
 * responses hold a JSON chunk followed by binary data: readJsonChunk splits them using the
 * Json-Length header, and the rest is buffered in memory or written to a new file. Failures end up
 * as text in err_msg, which the file-download helpers also use to return the saved file's path.
 */
package com.brineria.xgntbkt.utilitis;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * 换行
     */
    private static final String LINE_END = "\r\n";
    /**
     * 两个连词线 Two hyphens
     */
    private static final String hyphens = "--";

    /**
     * Request description read by the helpers. url is used by all of them. params is the text body
     * that HttpGetFileJson and HttpPostJson gzip. filedata is needed by the upload and
     * file-download helpers. A content_type left null or empty means JSON.
     */
    public static class HttpReqData{
        public String url;
        public String params;
        public String content_type;
        public HttpAsyncTask.FilePara filedata;

        public HttpReqData(String url) {
            this.url = url;
        }

        public HttpReqData(String url, String params) {
            this.url = url;
            this.params = params;
        }

        public HttpReqData(String url, @NonNull HttpAsyncTask.FilePara filedata) {
            this.url = url;
            this.filedata = filedata;
        }

        public HttpReqData(String url,String params, @NonNull HttpAsyncTask.FilePara filedata) {
            this.url = url;
            this.params = params;
            this.filedata = filedata;
        }
    }

    /**
     * Result holder. content is the decoded text and stays empty when nothing was read. databuffer
     * holds raw bytes for the byte-returning helpers and is null otherwise. err_msg takes an
     * exception message, which may itself be null.
     */
    public static class HttpRetData{
        public String content="";
        public String err_msg="";
        public byte[] databuffer = null;

        public HttpRetData() {
        }

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * 设置连接属性
     * @param connection
     * @param method
     * @throws ProtocolException
     */
    private static void setConnHeader(HttpURLConnection connection,String method, HttpReqData input) throws ProtocolException {
        connection.setRequestMethod(method);
        // Both the connect timeout and each read timeout are 20000 ms; a timeout surfaces as an
        // exception that the calling helper turns into err_msg.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "*/*");
        // Since gzip is offered, the server may compress, so every helper passes the response
        // Content-Encoding header to StreamTool to decide whether to decompress.
        connection.setRequestProperty("Accept-Encoding", "gzip");

        //未指定内容类型时默认使用JSON
        String content_type = input.content_type;
        if (content_type==null || content_type.equals(""))
            content_type ="application/json";
        connection.setRequestProperty("Content-Type",content_type);

        // Output is enabled for every method except GET; a helper that sends a body with GET turns
        // it on again itself.
        connection.setDoOutput(!method.equals("GET"));
        connection.setDoInput(true);
    }

    /**
     * 发送GET请求
     * @param input HttpReqData
     * @return Json String
     */
    public static HttpRetData HttpGetUrl(HttpReqData input){
        HttpRetData output = new HttpRetData();
        try {
            // A malformed URL, a connection failure or an error status raised by getInputStream
            // all land in the catch, leaving content empty and err_msg set.
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setConnHeader(connection,"GET",input);
            connection.connect();
            // The body is decoded as UTF-8. A read failure inside getUnzipString ends up in
            // err_msg.
            output.content = StreamTool.getUnzipString(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            output.err_msg = e.getMessage();
        }
        return output;
    }

    /**
     * 发送GET请求
     * 返回byte[]数据
     * 不一定是压缩流需要解压
     */
    public static HttpRetData HttpGetByteUrl(HttpReqData input){
        HttpRetData output = new HttpRetData();
        try {
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setConnHeader(connection,"GET",input);
            connection.connect();

            // The body is decompressed only when Content-Encoding mentions gzip; otherwise the raw
            // bytes are copied as they are.
            InputStream in = StreamTool.getUnzipStream(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.close();
            in.close();
            // databuffer is assigned only after the whole body is read, so on any failure it stays
            // null.
            output.databuffer = bos.toByteArray();
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            output.err_msg = e.getMessage();
        }
        return output;
    }

    /**
     * 发送GET请求
     * 返回Json字符串和byte[]的数据
     * 需要解压
     */
    public static HttpRetData HttpGetMultiImageUrl(HttpReqData input){
        HttpRetData output = new HttpRetData();
        try {
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setConnHeader(connection,"GET",input);
            connection.connect();

            InputStream in = StreamTool.getUnzipStream(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
            try {
            // Json-Length gives how many leading bytes of the decompressed body are JSON text. A
            // missing header throws NumberFormatException and a negative value throws IOException,
            // both ending in err_msg. Example: Json-Length 120 on a 5120-byte body gives 120 bytes
            // of text, and the other 5000 bytes go to databuffer.
            int contentLength = Integer.parseInt(connection.getHeaderField("Json-Length"));
            output.content = readJsonChunk(in, contentLength);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len=-1;
            // Everything after the JSON chunk, up to end of stream, is read as the binary part.
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byte[] reply = new byte[bos.size()];
            System.arraycopy( bos.toByteArray(), 0, reply, 0, bos.size());
            output.databuffer = reply;
            bos.close();
            } finally {
                in.close();
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            output.err_msg = e.getMessage();
        }
        return output;
    }

    /**
     * 发送GET请求
     * 返回Json文本和文件
     * 返回的是二进制流
     * 需要解压
     */
    public static HttpRetData HttpGetFileJson(HttpReqData input){
        HttpRetData output = new HttpRetData();

        try {
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setConnHeader(connection,"GET",input);

            // The request body is gzip-compressed, so Content-Encoding is declared on the request;
            // doOutput is forced on because setConnHeader switched it off for GET.
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setDoOutput(true);
            connection.connect();
            //GZIP压缩后写入到输出流
            GZIPOutputStream output_stream = new GZIPOutputStream(connection.getOutputStream());
            // input.params must be non-null, or a NullPointerException is caught into err_msg.
            output_stream.write(input.params.getBytes(StandardCharsets.UTF_8));
            output_stream.flush();
            // Closing the gzip stream writes its trailer and must happen before the response is
            // read.
            output_stream.close();

            InputStream in = StreamTool.getUnzipStream(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
            String chunklen = connection.getHeaderField("Json-Length");
            String filelen = connection.getHeaderField("File-Length");
            //下载Json
            int contentLength = Integer.parseInt(chunklen);
            // Both length headers must be present; when File-Length is 0 or less only the JSON is
            // kept and the rest of the stream is not read.
            int filesteamLen = Integer.parseInt(filelen);
            output.content = readJsonChunk(in, contentLength);

            //生成新的文件名,新旧文件不可重复使用同一个名
            if (filesteamLen>0) {
                // An 8-character suffix from MathTools is appended to input.filedata.f_fullname,
                // so the download gets a path of its own instead of overwriting that file.
                String newFilename = input.filedata.f_fullname + MathTools.getNumSmallLetter(8);
                FileOutputStream fs_stream = new FileOutputStream(newFilename);
                byte[] buffer = new byte[1024];
                int len = -1;
                long total = 0;
                try {
                    while ((len = in.read(buffer)) != -1) {
                        total+=len;
                        fs_stream.write(buffer, 0, len);
                    }
                } finally {
                    fs_stream.close();
                }

                in.close();
                //如果没有输入流，说明下载失败，返回空字符串，否则返回新文件名。
                if (total<=0){
                    // Here err_msg is a result, not an error: the new file path when at least one
                    // byte followed the JSON, else an empty string.
                    output.err_msg = "";
                }
                else {
                    output.err_msg = newFilename;
                }
            }

            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            output.err_msg = e.getMessage();
        }
        return output;
    }


    /**
     * 发送POST请求
     * 通过input的HttpReqData进行配置
     * @return Json String
     */
    public static HttpRetData HttpPostUrl(HttpReqData input){
        HttpRetData output = new HttpRetData();

        try{
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Sends a POST without writing any body; the reply is decoded the same way as in
            // HttpGetUrl.
            setConnHeader(connection,"POST",input);
            connection.connect();

            output.content = StreamTool.getUnzipString(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
            connection.disconnect();
        }
        catch (Exception e){
            e.printStackTrace();
            output.err_msg = e.getMessage();
        }
        return output;
    }

    /**
     * 发送POST请求
     * 通过input的HttpReqData进行配置
     * @return Json String
     */
    public static HttpRetData HttpPostJson(HttpReqData input){
        HttpRetData output = new HttpRetData();
        try{
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setConnHeader(connection,"POST",input);

            // Declares the gzip encoding of the body written below; the params text is encoded as
            // UTF-8 before compression.
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.connect();
            //GZIP压缩后写入到输出流
            GZIPOutputStream out = new GZIPOutputStream(connection.getOutputStream());
            out.write(input.params.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // close finishes the gzip trailer and ends the request body before the response is
            // read.
            out.close();

            output.content = StreamTool.getUnzipString(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
            connection.disconnect();
        }
        catch (Exception e){
            e.printStackTrace();
            output.err_msg = e.getMessage();
        }
        return output;
    }

    /**
     * 发送POST请求，上传文件至服务器
     * 通过input的HttpReqData进行配置
     * 上传的参数将包含在输入流中
     * @return Json String
     */
    public static HttpRetData HttpPostFileUrl(HttpReqData input){
        HttpRetData output = new HttpRetData();
        // A random UUID used as the boundary makes a clash with the file bytes unlikely. It is
        // stored in input.content_type before setConnHeader so the header carries it, which also
        // leaves that multipart type on the passed HttpReqData.
        String boundary = UUID.randomUUID().toString();
        // getfileString supplies the rest of the file part's Content-Disposition line. This call
        // runs outside the try, so a null filedata throws out of the method instead of setting
        // err_msg.
        String fileString = input.filedata.getfileString();
        try{
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            input.content_type = "multipart/form-data;boundary="+boundary;
            setConnHeader(connection, "POST", input);

            try {
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            StringBuilder sb = new StringBuilder();

            //添加说明文件
            if (input.filedata.f_text.length()>0) {
                sb.append(hyphens).append(boundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"FileText\"" + LINE_END);
                sb.append(LINE_END);
                sb.append(input.filedata.f_text);
                sb.append(LINE_END);
            }
            //添加文件
            sb.append(hyphens).append(boundary).append(LINE_END);
            sb.append("Content-Disposition: form-data; ").append(fileString).append(LINE_END);
            sb.append(LINE_END);
            // The part headers are encoded with the platform default charset via getBytes().
            dos.write(sb.toString().getBytes());

            // An empty f_fullname sends the file part with its headers but no content bytes.
            if (!input.filedata.f_fullname.equals("")){
                InputStream is = new FileInputStream(input.filedata.f_fullname);
                byte[] bytes = new byte[1024];
                int len = 0;
                try {
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    is.close();
                }
            }
            // The CRLF ends the file data, then the closing delimiter follows: for boundary B the
            // tail is CRLF, then --B--, then CRLF.
            dos.write(LINE_END.getBytes());
            byte[] end_data = (hyphens + boundary + hyphens + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();
            dos.close();

            //读取返回数据
            int res = connection.getResponseCode();
            if(res==200){
                output.content = StreamTool.getUnzipString(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
            }
            else {
                output.err_msg = "上传失败：code=" + res;
                Log.e(TAG, "request error" + res);
            }
            } finally {
                connection.disconnect();
            }
        }
        catch (Exception e){
            // Unlike the other helpers, no stack trace is printed here; only the message is kept.
            output.err_msg = e.getMessage();
        }
        return output;
    }

    /**
     * 发送POST请求，上传文件至服务器
     * 通过input的HttpReqData进行配置
     * 上传的参数将包含在输入流中
     * @return Json String
     */
    public static HttpRetData HttpPostFile2FileUrl(HttpReqData input){
        // Builds the same multipart upload as HttpPostFileUrl, but reads a 200 response the way
        // HttpGetFileJson does: JSON text first, then an optional file saved next to the uploaded
        // one.
        HttpRetData output = new HttpRetData();
        String boundary = UUID.randomUUID().toString();
        String fileString = input.filedata.getfileString();
        try{
            URL url = new URL(input.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            input.content_type = "multipart/form-data;boundary="+boundary;
            setConnHeader(connection, "POST", input);

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            StringBuilder sb = new StringBuilder();

            //添加说明文件
            if (input.filedata.f_text.length()>0) {
                sb.append(hyphens).append(boundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"FileText\"" + LINE_END);
                sb.append(LINE_END);
                sb.append(input.filedata.f_text);
                sb.append(LINE_END);
            }
            //添加文件
            sb.append(hyphens).append(boundary).append(LINE_END);
            sb.append("Content-Disposition: form-data; ").append(fileString).append(LINE_END);
            sb.append(LINE_END);
            dos.write(sb.toString().getBytes());

            if (!input.filedata.f_fullname.equals("")){
                try (InputStream is = new FileInputStream(input.filedata.f_fullname)) {
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                }
            }
            dos.write(LINE_END.getBytes());
            byte[] end_data = (hyphens + boundary + hyphens + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

            //读取返回数据
            int res = connection.getResponseCode();
            if(res==200){
                InputStream in = StreamTool.getUnzipStream(connection.getInputStream(),connection.getHeaderField("Content-Encoding"));
                String chunklen = connection.getHeaderField("Json-Length");
                String filelen = connection.getHeaderField("File-Length");
                //下载Json
                int contentLength = Integer.parseInt(chunklen);
                int filesteamLen = Integer.parseInt(filelen);
                output.content = readJsonChunk(in, contentLength);
                //生成新的文件名
                if (filesteamLen>0) {
                    // The uploaded path plus a random 8-character suffix names the output file, so
                    // the source file stays intact.
                    String newFilename = input.filedata.f_fullname + MathTools.getNumSmallLetter(8);
                    long total = 0;
                    try (FileOutputStream fs_stream = new FileOutputStream(newFilename)) {
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = in.read(buffer)) != -1) {
                            total += len;
                            fs_stream.write(buffer, 0, len);
                        }
                    }

                    in.close();
                    //如果没有输入流，说明下载失败，返回空字符串，否则返回新文件名。
                    if (total > 0) {
                        output.err_msg = newFilename;
                    } else {
                        output.err_msg = "";
                    }
                }
                connection.disconnect();
            }
            else {
                output.err_msg = "上传失败：code=" + res;
                // On a non-200 status the request stream is closed and the connection dropped
                // before returning.
                dos.close();
                connection.disconnect();
            }
        }
        catch (Exception e){
            output.err_msg = e.getMessage();
        }
        return output;
    }


    /**
     * Reads up to contentLength bytes and decodes them as UTF-8, stopping early if the stream
     * ends, and leaves the stream at the data that follows. Each read is capped at the remaining
     * count so no byte past the JSON is consumed: for 2500, reads ask for at most 1024, 1024, then
     * 452. A length of zero returns an empty string without reading.
     */
    private static String readJsonChunk(InputStream in, int contentLength) throws IOException {
        if (contentLength < 0) {
            throw new IOException("Json-Length: " + contentLength);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int remain = contentLength;
        while (remain > 0) {
            int len = in.read(buffer, 0, Math.min(buffer.length, remain));
            if (len == -1) break;
            bos.write(buffer, 0, len);
            remain -= len;
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Helpers that choose gzip decompression from a Content-Encoding header value and read streams
     * to their end.
     */
    public static class StreamTool{
        private StreamTool() {
        }

        /**
         * Returns a GZIPInputStream over in when the encoding mentions gzip, otherwise in itself;
         * the caller reads and closes the result.
         */
        private static InputStream getUnzipStream(InputStream in, @Nullable String encoding) {
            //解压方式
            GZIPInputStream unzip_stream = null;
            // Any Content-Encoding containing "gzip" selects decompression. The GZIPInputStream
            // constructor reads the gzip header, and if that fails the error is thrown on.
            if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
                //解压流
                try {
                    unzip_stream = new GZIPInputStream(in);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (unzip_stream == null) {
                // 如果不是压缩流则普通流
                return in;
            }
            else return unzip_stream;
        }

        /**
         * Reads the whole stream as UTF-8 and closes it. A read failure is thrown on as an
         * unchecked exception.
         */
        private static String getUnzipString(InputStream in, @Nullable String encoding) {
            String retString = "";
            GZIPInputStream unzip_stream = null;
            //解压方式
            if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
                //解压流
                try {
                    unzip_stream = new GZIPInputStream(in);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            //读取流
            try {
                // readInputStream closes the stream it reads, so both branches leave the response
                // stream closed.
                if (unzip_stream == null) {
                    // 如果不是压缩流则普通流
                    retString = new String(readInputStream(in), StandardCharsets.UTF_8);
                }
                else{
                    retString = new String(readInputStream(unzip_stream), StandardCharsets.UTF_8);
                    unzip_stream.close();
                }
            } catch (Exception e) {
                // Checked exceptions are rethrown as RuntimeException, which each caller's catch
                // (Exception) still turns into err_msg.
                throw new RuntimeException(e);
            }
            return retString;
        }

        /**
         * Copies the stream in reads of up to 1024 bytes until end of stream, then closes in; an
         * empty stream gives an empty array.
         */
        private static byte[] readInputStream(InputStream in) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byte[] reply = bos.toByteArray();
            bos.close();
            in.close();
            return reply;
        }
    }
}
