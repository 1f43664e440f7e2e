package com.obmerex.emp.web.taskInfo;

/**
 * 点击任务时一起刷新的区域: contentType 为 relativeTask, taskHelpItem 或 url
 * (url 中的 $taskInfoId; 换成任务id)
 */
public class UpdateDivInfo {
	public String divId;
	public String contentType;
	public String url;

	public String getDivId() {
		return divId;
	}
	public void setDivId(String divId) {
		this.divId = divId;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
