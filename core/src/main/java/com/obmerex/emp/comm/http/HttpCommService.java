/*
 * Sends each message as one HTTP POST, encoded in the configured charset, and returns the whole
 * response body decoded in the same charset. An I/O failure, including a timeout, clears the alive
 * flag and is rethrown as EMPException, and a successful send sets the flag again. curConnection
 * is shared with HttpResource: it is raised on allocation and lowered in release under the
 * HttpResource lock, which then hands this service back through releaseResource.
 */
package com.obmerex.emp.comm.http;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpResource中的一个HTTP通讯端点：以POST发送报文并读取应答。通讯失败时标记为不可用，
 * 由HttpResource的检查线程再次发送成功后恢复。
 */
public class HttpCommService {

	private String name;

	private String httpURL;

	/**
	 * Not read by this class itself; it is only stored and exposed through the getter.
	 */
	private int maxConnection = 10;

	private String encoding = "UTF-8";

	private boolean alive = true;

	/**
	 * 当前连接数，由HttpResource分配时加1，发送结束时减1
	 */
	int curConnection = 0;

	private HttpResource httpResource;

	public String sendAndWait(String msg, int timeOut) throws EMPException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(httpURL).openConnection();
			// The same millisecond value bounds the connect and each read; per HttpURLConnection,
			// 0 means no limit.
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
			OutputStream out = conn.getOutputStream();
			// A null message is sent as an empty body.
			out.write(msg == null ? new byte[0] : msg.getBytes(encoding));
			out.close();
			// A non-200 answer throws EMPException directly, not IOException, so for example an
			// HTTP 500 leaves alive unchanged.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new EMPException("HttpCommService [" + name + "] " + httpURL + " answered HTTP " + code);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads in 4096-byte chunks until end of stream, so the full body is buffered before
			// decoding.
			for (int n; (n = in.read(buf)) != -1;)
				reply.write(buf, 0, n);
			in.close();
			// Reaching here is the only place alive becomes true again after a failure.
			alive = true;
			return new String(reply.toByteArray(), encoding);
		} catch (IOException e) {
			alive = false;
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "HttpCommService [" + name + "] " + httpURL + " failed: " + e, null);
			throw new EMPException("HttpCommService [" + name + "] " + httpURL + " failed: " + e.getMessage(), e);
		} finally {
			// The finally block runs on success, HTTP error and I/O failure alike, so an allocated
			// slot is returned on every path.
			if (conn != null)
				conn.disconnect();
			release();
		}
	}

	/**
	 * 归还HttpResource分配的连接；检查线程的发送不经分配，不归还
	 */
	private void release() {
		if (httpResource == null)
			return;
		synchronized (httpResource) {
			// With the counter at zero there is nothing to return, so it never goes negative and
			// releaseResource is not called.
			if (curConnection > 0) {
				curConnection--;
				httpResource.releaseResource(this);
			}
		}
	}

	public void terminate() {
		// Only clears the flag; a later successful sendAndWait sets it true again.
		alive = false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHttpURL() {
		return httpURL;
	}

	public void setHttpURL(String httpURL) {
		this.httpURL = httpURL;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setHttpResource(HttpResource httpResource) {
		this.httpResource = httpResource;
	}
}
