package com.obmerex.emp.web.multipart.implement;

import java.io.Serializable;

/**
 * Progress of an upload, kept in the session under "UploadStatus" for the status poller.
 */
public class FileUploadStatus implements Serializable {

	private long totalSize;

	private long bytesRead;

	private String currentStatus;

	private long startTime = System.currentTimeMillis();

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public void setBytesRead(long bytesRead) {
		this.bytesRead = bytesRead;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * "Start" restarts the clock of the elapsed time.
	 */
	public void setCurrentStatus(String currentStatus) {
		if ("Start".equals(currentStatus))
			startTime = System.currentTimeMillis();
		this.currentStatus = currentStatus;
	}

	public long getElapsedTimeInSeconds() {
		return (System.currentTimeMillis() - startTime) / 1000;
	}
}
