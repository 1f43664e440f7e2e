/*
 * Tracks the progress of one upload in a FileUploadStatus, which the upload code updates through
 * start, bytesRead, error and done. When the listener is built with a session, the same status
 * object is stored there, so another request can poll it while the upload runs.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.multipart.UploadStatusListener;
import com.obmerex.emp.web.multipart.implement.FileUploadStatus;

/**
 * 文件上传监听类
 * @see com.obmerex.emp.web.multipart.UploadStatusListener
 */
public class EMPUploadListener implements UploadStatusListener{
	
	FileUploadStatus status = new FileUploadStatus();
	
	public EMPUploadListener(){
		
	}
	/**
	 * 把status存放在session里面，当前台启动一个新的线程异步获取打开这个页面
	 * 的用户的UploadStatus时， 到这个status中获取信息
	 */
	public EMPUploadListener(Session session){
		if(session!=null)
			session.setAttribute(EMPConstance.ATTR_UPLOAD_STATUS, this.status);
	}
	
	public FileUploadStatus getFileUploadStatus(){
		return status;
	}
	
	public void start(int totallen) {
		status.setTotalSize(totallen);
		status.setCurrentStatus("Start");
	}
	
	public void bytesRead(int byteCount) {
	    status.setCurrentStatus("uploading");
	    status.setBytesRead(byteCount);
	}

	/**
	 * Only the state changes, and the message text is not recorded.
	 */
	public void error(String s) {
		status.setCurrentStatus("error");
	}

	public void done() {
		status.setCurrentStatus("done");
	}
}
