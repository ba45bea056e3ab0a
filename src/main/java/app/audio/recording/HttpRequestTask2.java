/*
 * Runs one HTTP request on an AsyncTask background thread and hands the response text back on the
 * main thread through HttpListener. requestMode picks the shape: 1 is a plain GET and 2 a plain
 * POST. Modes 3 and 4 use the same methods but sign the headers with RequestSigner and write body,
 * gzip-compressed when the Content-Encoding header says gzip. configureConnection applies the
 * timeouts and the caller's headers. doInBackground stores a ResponseHolder in response, which
 * onPostExecute passes on. An exception is printed and leaves content at its empty default.
 */
package app.audio.recording;

import android.os.AsyncTask;

import app.base.net.RequestSigner;
import app.support.util.helper.misc.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPOutputStream;

public class HttpRequestTask2 extends AsyncTask<String, Integer, String> {


	@Override
	public void onPreExecute() {
		listener.onStart(url);
	}

	@Override
	public String doInBackground(String[] p1) {

		HttpURLConnection con = null;
		OutputStreamWriter osw = null;
		// The p1 argument array is unused; everything comes from fields set in the constructor. A
		// requestMode outside 1 to 4 matches no case and leaves response unset.
		switch (requestMode) {

			case 1:
				ResponseHolder gETResponse = new ResponseHolder();
				try {
					con = (HttpURLConnection) url.openConnection();
					configureConnection(con, "GET");
					con.connect();
					// A non-200 status reads the error stream, so the server's error body still
					// becomes content. readStream receives the response's Content-Encoding header
					// along with the stream.
					InputStream in2 = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getInputStream(): con.getErrorStream();
					gETResponse.content = (AppConfig.readStream(in2, con.getHeaderField("Content-Encoding")));
					con.disconnect();

				} catch(Exception e) {
					e.printStackTrace();
					e.getMessage();
				} finally {
					if (con != null) con.disconnect();
				}
				response = gETResponse;
				break;

			case 2:
				ResponseHolder pOSTResponse = new ResponseHolder();
				try {
					con = (HttpURLConnection) url.openConnection();
					configureConnection(con, "POST");
					con.connect();
					InputStream in2 = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getInputStream(): con.getErrorStream();
					pOSTResponse.content = (AppConfig.readStream(in2, con.getHeaderField("Content-Encoding")));
					con.disconnect();

				} catch(Exception e) {
					e.printStackTrace();
					e.getMessage();
				} finally {
					if (con != null) con.disconnect();
				}
				response = pOSTResponse;
				break;

			case 3:
				ResponseHolder gETResponseC = new ResponseHolder();
				// Signing runs on the headers map before configureConnection copies that map onto
				// the connection, so it has to come first.
				new RequestSigner().sign(headers);
				try {
					con = (HttpURLConnection) url.openConnection();
					configureConnection(con, "GET");
					con.connect();
					// The body is gzip-compressed only when the caller's own Content-Encoding
					// header is exactly "gzip". Closing the writer finishes the gzip stream before
					// the response is read.
					OutputStream os = headers != null && "gzip".equals(headers.get("Content-Encoding")) ? new GZIPOutputStream(con.getOutputStream()) : con.getOutputStream();
					osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
					osw.write(body);
					osw.flush();
					osw.close();
					InputStream in2 = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getInputStream(): con.getErrorStream();
					gETResponseC.content = (AppConfig.readStream(in2, con.getHeaderField("Content-Encoding")));
					con.disconnect();

				} catch(Exception e) {
					e.printStackTrace();
					e.getMessage();
				} finally {
					if (osw != null) {
						try { osw.close(); } catch (IOException ignored) {}
					}
					if (con != null) con.disconnect();
				}
				response = gETResponseC;
				break;

			case 4:
				ResponseHolder pOSTResponseC = new ResponseHolder();
				new RequestSigner().sign(headers);
				try {
					con = (HttpURLConnection) url.openConnection();
					configureConnection(con, "POST");
					con.connect();
					OutputStream os = headers != null && "gzip".equals(headers.get("Content-Encoding")) ? new GZIPOutputStream(con.getOutputStream()) : con.getOutputStream();
					osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
					osw.write(body);
					osw.flush();
					osw.close();
					InputStream in2 = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getInputStream(): con.getErrorStream();
					pOSTResponseC.content = (AppConfig.readStream(in2, con.getHeaderField("Content-Encoding")));
					con.disconnect();

				} catch(Exception e) {
					e.printStackTrace();
					e.getMessage();
				} finally {
					if (osw != null) {
						try { osw.close(); } catch (IOException ignored) {}
					}
					if (con != null) con.disconnect();
				}
				response = pOSTResponseC;
				break;
		}
		// Nothing is returned here; the result reaches onPostExecute through the response field.
		return null;
	}

	@Override
	public void onPostExecute(String p1) {
		listener.onResponse(this, response);

	}
	
	/**
	 * content starts as an empty string, so a failed request still hands back non-null text.
	 */
	public static class ResponseHolder {
		@Override
		public void finalize() throws Throwable {
			super.finalize();
		}
		
		public String content = "";
	}

	@Override
	public void onProgressUpdate(Integer[] values) {
		// Only the first progress value is forwarded, with 0 passed as the third argument.
		listener.onProgress(url, values[0], 0);
	}

	@Override
	public void onCancelled(String str) {
		listener.onCancel(str);
	}

	public final void configureConnection(HttpURLConnection con, String method) throws ProtocolException {
		con.setRequestMethod(method);
		con.setConnectTimeout(20000);
		con.setReadTimeout(20000);
		con.setRequestProperty("Accept", "*/*");
		// Only mode 1 disables output. Modes 2 to 4 allow a request body, which only modes 3 and 4
		// actually write.
		con.setDoOutput(requestMode != 1);
		con.setDoInput(true);
		if (headers != null) {
			for (Entry<String, String> header : headers.entrySet()) {
				con.setRequestProperty(header.getKey(), header.getValue());
			}
		}
	}
	public final HttpListener listener;
	public URL url;
	public final int requestMode;
	public ResponseHolder response;
	public final Map<String, String> headers;
	public final String body;

	public HttpRequestTask2(String uri, int requestMode, Map<String, String> headers, String body, HttpListener listener) {
		this.requestMode = requestMode;
		this.headers = headers;
		this.body = body;
		// A malformed uri is only printed and leaves url null. openConnection then throws inside
		// doInBackground's catch, so the listener gets empty content.
		try {
			this.url = new URL(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		this.listener = listener;
	}

	public interface HttpListener {
		void onStart(URL str);

		void onResponse(HttpRequestTask2 parent, ResponseHolder response);

		void onProgress(URL str, int progress, int result);

		void onCancel(String str);
		
	}
	
}
