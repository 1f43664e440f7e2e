/*
 * Reports the progress of a multipart upload as an HTML fragment written straight to the response.
 * doRequest reads the FileUploadStatus stored under ATTR_UPLOAD_STATUS, first from the session
 * manager's session and then from the container's HttpSession wrapped in an EMPHttpSession. It
 * derives percent, rate and time figures from that status, and formatTime renders the times. The
 * status entry is removed once its current status is "done", so later polls report the upload as
 * still in progress.
 */
package com.obmerex.emp.web.multipart.implement;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.EMPHttpSession;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UploadStatusController extends EMPRequestController  {

	private String name;
	
	/**
	 * Always returns null because the output is already written to the response stream, and any
	 * exception is logged rather than rethrown.
	 */
	public ModelAndView doRequest(HttpServletRequest request,HttpServletResponse response){
		try {
			String reqURL = request.getRequestURI();
			reqURL = response.encodeURL(reqURL);
			
			response.setContentType("text/html; charset=UTF-8");
			
			Session session = this.getSessionManager().getSession(request,response,false);
			
			FileUploadStatus fileUploadStats = null;
			if(session != null)
				fileUploadStats = (FileUploadStatus)session.getAttribute(EMPConstance.ATTR_UPLOAD_STATUS);
			
			if(fileUploadStats == null){
				// getSession(true) creates a container session when none exists, so this fallback
				// never leaves session null.
				HttpSession hSession = request.getSession(true);
				session = new EMPHttpSession(hSession);
				fileUploadStats = (FileUploadStatus)session.getAttribute(EMPConstance.ATTR_UPLOAD_STATUS);
			}

			if (fileUploadStats != null) {
				long bytesProcessed = fileUploadStats.getBytesRead();
				long sizeTotal = fileUploadStats.getTotalSize();
				// For example, 2,500 of 10,000 bytes gives floor(25.0), which is 25 percent.
				long percentComplete = (long) Math
						.floor((double) bytesProcessed / sizeTotal * 100);
				long timeInSeconds = fileUploadStats
						.getElapsedTimeInSeconds();
				// The 0.00001 keeps both divisors above zero. For example, 2,500 bytes over 5 s
				// gives about 500 bytes/s, an estimated 20 s in total and 15 s remaining.
				double uploadRate = bytesProcessed
						/ (timeInSeconds + 0.00001);
				double estimatedRuntime = sizeTotal
						/ (uploadRate + 0.00001);
				StringBuffer buf = new StringBuffer();
				buf.append("<b>Upload Status:</b><br/>");
				if (fileUploadStats.getBytesRead() != fileUploadStats
						.getTotalSize()) {
					// display progress bar
					buf
							.append("<div class=\"prog-border\"><div class=\"prog-bar\" style=\"width: "
									+ percentComplete
									+ "%;\"></div></div>");
					buf.append("Uploaded:&nbsp;" + bytesProcessed
							+ "&nbsp;out&nbsp;of&nbsp;" + sizeTotal
							+ "&nbsp;bytes (" + percentComplete + "%) "
							+ Math.round(uploadRate / 1024)
							+ " Kbs.<br/>");
					buf.append("Runtime: " + formatTime(timeInSeconds)
							+ " out of "
							+ formatTime(estimatedRuntime) + " "
							+ formatTime(estimatedRuntime - timeInSeconds)
							+ " remaining.<br/>");
				} else {
					buf.append("Uploaded: " + bytesProcessed
							+ " out of " + sizeTotal + " bytes<br/>");
					buf.append("Complete.<br/>");
				}
				outputContent(response, buf.toString());
			}
			// When all bytes are read, this line follows the "Complete." fragment in the same
			// response.
			if (fileUploadStats != null
					&& (fileUploadStats.getBytesRead() == fileUploadStats
							.getTotalSize())) {
				outputContent(response, "<b>Upload complete.</b>");
			}
			// Only the "done" status clears the attribute; until then each poll re-reads the same
			// status object.
			if (fileUploadStats != null
					&& ("done".equals(fileUploadStats.getCurrentStatus()))) {
				session.removeAttribute(EMPConstance.ATTR_UPLOAD_STATUS);
			}
			if (fileUploadStats == null) {
				outputContent(response, "Upload in progress please wait...");
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MULTIPART,EMPLog.ERROR,0,"uploadStatusController Exception: ",e);
		}
		return null;
	}
	
	/**
	 * Write failures are logged and swallowed, so doRequest goes on to its later steps.
	 */
	private void outputContent(HttpServletResponse response,String content) {
		try{
			response.getOutputStream().write(content.getBytes());
		}catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC,EMPLog.ERROR,0,"Failed to output taskInfo content.",e);
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String value) {		
		name = value;
	}

	/**
	 * setId and setName both write the same field.
	 */
	public void setId(String value) {
		name = value;		
	}
	public long getLastModified(HttpServletRequest request) {				
		return -1;
	}
	
	//不做任何事
	public void endRequest(ModelAndView mv, HttpServletRequest request) {}
	
	/**
	 * For example, 3725 s gives "1hours 2minutes 5seconds", 65 s gives "1minutes 5seconds" and 42
	 * s gives "42 seconds".
	 */
	private String formatTime(double timeInSeconds) {
		long seconds = (long) Math.floor(timeInSeconds);
		long minutes = (long) Math.floor(timeInSeconds / 60);
		long hours = (long) Math.floor(minutes / 60.0);

		if (hours != 0) {
			return hours + "hours " + (minutes % 60) + "minutes "
					+ (seconds % 60) + "seconds";
		} else if ((minutes % 60) != 0) {
			return (minutes % 60) + "minutes " + (seconds % 60) + "seconds";
		} else {
			return (seconds % 60) + " seconds";
		}
	}
}
