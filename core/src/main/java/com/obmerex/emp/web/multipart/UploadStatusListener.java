package com.obmerex.emp.web.multipart;

public interface UploadStatusListener {
	/**
	 * This Method been called when a file upload request start processing
	 * 
	 *
	 * @param totalBytes
	 *            Total content length of the upload request
	 */
	public void start(int totalBytes);

	/**
	 * This Methode been called every time the listener has been notified of
	 * processed bytes
	 * 
	 *
	 * @param readBytes
	 *            Number of bytes have been read for the current request
	 */
	public void bytesRead(int readBytes);

	/**
	 * This Method been called when an error occure
	 * 
	 *
	 * @param msg
	 *            An error message describe the reason
	 */
	public void error(String msg);

	/**
	 * This Method been called when a upload request has done
	 * 
	 *
	 */
	public void done();
}
