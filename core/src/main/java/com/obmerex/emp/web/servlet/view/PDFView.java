/*
 * Serves a PDF download built from content creators registered on the view. The addPDFText and
 * addPDFTable methods append creators to contentLists. On render, the context is taken from the
 * model and passed to createPDF, which uses createDataList to turn each creator into a map.
 * PDFCreater then writes those maps into an in-memory buffer. The buffered bytes are sent with
 * attachment and cache headers. Generation failures are logged and answered with status 500, while
 * failures during writing are only logged.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PDFView extends AbstractView{
	 /**
	  * 页面尺寸，值格式：A4,A2...默认为A4
	  */
	 String PageSize = "A4";
	/**
	 * 页面横向还是纵向，默认值为1
	 */
	 String PageType="1";
	 /**
	  * 页眉，默认为空
	  */
	 String PdfHeader;
	 /**
	  * 日期页眉，默认是当前时间
	  */
	 String DateHeader=new Date().toString();
	 /**
	  * pdf标题，默认为空
	  */
	 String Title;
	 /**
	  * 文件名称
	  */
	 String FileName;
	  /**
	   * Content creators in the order they were added. The field stays null until the first add
	   * call, and in that case createDataList yields an empty list. Each element must be a
	   * PDFContentCreater, or the cast in createDataList throws.
	   */
	  ArrayList contentLists;
	  
	  
	  
	public PDFView() {
		super();
	}
	/* (non-Javadoc)
	 * @see com.obmerex.emp.web.servlet.view.AbstractView#render(java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
	 */
	public void render(Map model, HttpServletRequest req,
			HttpServletResponse resp, String encoding) {
		
		 try {
			 // The operation-level context is preferred, and the general context is used only when
			 // the model holds none. Either may be null; it is passed on to createPDF unchanged.
			 Context context = (Context)model.get(EMPConstance.ATTR_OPCONTEXT);
			 if(context==null)
				 context = (Context)model.get(EMPConstance.ATTR_CONTEXT);
			  // Buffering the whole document first lets Content-Length be set exactly before any
			  // byte is written. createPDF returns null on failure, which is answered with an
			  // error status instead of a download.
			  ByteArrayOutputStream byteArrayOutputStream =
				  this.createPDF(context,req);
			  if(byteArrayOutputStream==null){
				  resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				  return;
			  }
		  /***控制客户端下载文件**/
		   resp.setHeader("Content-Disposition", "attachment;filename=\""+FileName+"\"");
		   // Together with an Expires value one second ahead, these headers ask clients to
		   // revalidate rather than reuse a cached copy of the download.
		   resp.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		   resp.setHeader("Pragma", "public");
		   long expires=System.currentTimeMillis()+1000;
		   resp.setDateHeader("Expires", expires);
		   resp.setContentType("application/pdf");
		   // The length comes from the finished buffer, so a 10240-byte document sends
		   // Content-Length 10240 followed by exactly those bytes.
		   resp.setContentLength(byteArrayOutputStream.size());
		   ServletOutputStream sos = resp.getOutputStream();
		   
		   byteArrayOutputStream.writeTo(sos);
		   sos.flush(); 
		  } catch (Exception e) {
		   // Exceptions from sendError or from writing the body are logged under the view name. No
		   // error status is sent, so a partly written response stays as it is.
		   EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,"Failed to generate the pdf for:"+this.getName() , e);
		  }
	}

	/**
	 * 新加一个PDFText直接用来生成PDF文件的一部分
	 * @param pdfText
	 */
	public void addPDFText(PDFText pdfText) {
		  // The list is created lazily; addPDFTable follows the same rule.
		  if(contentLists==null){
			   contentLists = new ArrayList();
		  }
		  contentLists.add(pdfText);
	}
	/**
	 * 新加一个PDFTable用来在PDF中显示采用表格的形式
	 * 
	 * @param pdfTable
	 */
	 public void addPDFTable(PDFTable pdfTable) {
	  if(contentLists==null){
	   contentLists = new ArrayList();
	  }
	  contentLists.add(pdfTable);
	 }
	/**
	 * 根据context创建数据链表
	 * @param context
	 */
	 public ArrayList createDataList(Context context,HttpServletRequest request) throws Exception{
		  ArrayList data = new ArrayList();
		  if(this.contentLists!=null){
		   // Maps are collected in list order, and a creator that returns null is skipped. For
		   // example, three creators with one null result give two maps.
		   for(int i=0;i<this.contentLists.size();i++){
		    PDFContentCreater creater=(PDFContentCreater)this.contentLists.get(i);
		    HashMap temp = creater.getContent(context, request);
		    if(temp!=null)
		     data.add(temp);
		   }
		   return data;
		  }else{
		   return data;
		  }
	 }
	 /**
	  * 生成PDF
	  */
	 public ByteArrayOutputStream createPDF(Context context,HttpServletRequest request){
	  try{
	   // Any exception from a creator or from PDFCreater ends here as null, which render answers
	   // with status 500.
	   ArrayList data = this.createDataList(context,request);
	   ByteArrayOutputStream os = new ByteArrayOutputStream();
	   // 构造时即把PDF内容写入os
	   new PDFCreater(PageSize,PageType,PdfHeader,DateHeader,Title,data,os);
	   return os;
	  }catch(Exception e){
		  EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,"Failed to generate the pdf for:"+this.getName() , e);
		  return null;
	  }
	 }
	/**
	 * Unless it is set, the value is the Date.toString text captured when this view was
	 * constructed, not when it renders.
	 */
	public String getDateHeader() {
		return DateHeader;
	}
	public void setDateHeader(String dateHeader) {
		DateHeader = dateHeader;
	}
	public String getFileName() {
		return FileName;
	}
	public void setFileName(String fileName) {
		FileName = fileName;
	}
	public String getPageSize() {
		return PageSize;
	}
	public void setPageSize(String pageSize) {
		PageSize = pageSize;
	}
	public String getPageType() {
		return PageType;
	}
	public void setPageType(String pageType) {
		PageType = pageType;
	}
	public String getPdfHeader() {
		return PdfHeader;
	}
	public void setPdfHeader(String pdfHeader) {
		PdfHeader = pdfHeader;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	 
	 
}
