/*
 * Builds and sends MIME mail through JavaMail, filling in any missing host, sender or recipient
 * list from values set through the setters. send passes the finished message to Transport.send
 * without logging in. authSend switches on SMTP auth, connects its own transport with a user name
 * and password, and closes that transport after sending. Both return an integer code instead of
 * throwing for missing parameters and mail errors, and both log the recipients and send time on
 * success. The configured values are read on every call, so a setter change applies to later
 * sends.
 */
package com.obmerex.emp.comm.mail;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * SendMailService
 * 
 * <p> Title: SendMailService
 * <p> Description: 
 * 为邮件发送提供服务，邮件地址等的设定要写入此服务中
 */
public class SendMailService extends EMPService
{
	/**
	 * Default host, used when the caller passes null or blank.
	 */
	private String smtpHost = null;
	/**
	 * SMTP端口；未设置时取系统属性mail.smtp.port，再缺省为25
	 */
	private String smtpPort = null;
	private String mailFrom = null;
	/**
	 * Default lists; these are filled only by the string setters below and stay null until then.
	 */
	private Vector mailToList = null;
	private Vector mailccList = null; 
	private Vector mailbccList = null;

	/**
	 * Passed to Session.setDebug for every session created here.
	 */
	private boolean debug = false;

	/**
	 * Default credentials for authSend; a blank value from the caller is replaced by these.
	 */
	private String password = null;

	private String userName = null;
	
	/**
	 * Charset used to rebuild each address string from its GBK bytes before parsing.
	 */
	private String mailEncode="ISO-8859-1";

	public SendMailService(String aName) throws IOException
	{
		super.setName(aName);
	}


	public SendMailService()
	{
		
	}


    /** 发送邮件函数
	 * @return 返回整型值；0，发送成功；1，主机服务器错误；2，发送邮件地址错误；3，收件人地址错误；10，其它未知错误。
	 * @param psmtpHost - java.lang.String
	 * @param pfrom - java.lang.String
	 * @param ptoList - java.util.Vector
	 * @param psubject - java.lang.String
	 * @param pmessage - java.lang.String
	 * @param pattFileList - java.util.Vector
	 */
   public int send(String psmtpHost, String pfrom, Vector ptoList,Vector pccList, Vector pbccList, String psubject, String pmessage, Vector pattFileList) throws Exception
   {
		String lresult = ""; 
		
		 try{
		 	
			// A caller value is replaced by the default when it is null, blank or an empty list,
			// and the checks below run on the result. Codes 1 to 3 therefore mean neither source
			// supplied the value, and the checks run in the order host, sender, To, so the first
			// missing one decides the code.
			if ((null==psmtpHost)||(psmtpHost.trim().equals(""))){ psmtpHost=smtpHost; }
			
			if ((null==pfrom)||(pfrom.trim().equals(""))){ pfrom = mailFrom;}
			if(null==ptoList||ptoList.size()==0) ptoList=mailToList;
			
			if(null==pccList||pccList.size()==0) pccList=mailccList;
			if(null==pbccList||pbccList.size()==0) pbccList=mailbccList;
			
			/*检查参数是否齐全*/
			if (null==psmtpHost||psmtpHost.trim().equals("") ) return 1;
			if (null==pfrom||pfrom.trim().equals("")) return 2;
			if (null==ptoList||ptoList.size()==0) return 3;
			
			InternetAddress msgrecipients[] = (InternetAddress[]) null;
		    Properties props = new Properties(System.getProperties());  //以缺省属性为底，只用于本次发送
	    	props.put( "mail.smtp.host" , psmtpHost ) ;
	    	if (smtpPort != null) props.put( "mail.smtp.port" , smtpPort ) ;
    		Session mysession = Session.getInstance(props, null); 
			mysession.setDebug(debug);
			
			MimeMessage lmsg = new MimeMessage(mysession);

			
			pfrom = new String(pfrom.getBytes("GBK"),mailEncode);
			
	   	    lmsg.setFrom(new InternetAddress(pfrom));
	   	    // Reply-To is always set to the sender.
	   	    InternetAddress replyAddress[] = {new InternetAddress(pfrom)};
	   	    lmsg.setReplyTo(replyAddress);
	   	
	   	    // The same array variable is reused for CC and BCC, each time with a fresh array sized
	   	    // to that list.
	   	    msgrecipients = new InternetAddress[ptoList.size()];
			for (int n = 0; n < ptoList.size(); n++)
			{
			    String mailToBefore = (String) ptoList.get(n);
			    String mailTo=new String(mailToBefore.getBytes("GBK"),mailEncode);
				msgrecipients[n] = new InternetAddress(mailTo);
			}
			lmsg.setRecipients(Message.RecipientType.TO, msgrecipients);
			
	   	    // CC and BCC are optional; an empty list after the fallback simply sets no header.
	   	    if(null!=pccList&&pccList.size()!=0){
				msgrecipients = new InternetAddress[pccList.size()];
				for (int n = 0; n < pccList.size(); n++)
				{
				    String mailTopcc=new String(((String)pccList.get(n)).getBytes("GBK"),mailEncode);
					msgrecipients[n] = new InternetAddress(mailTopcc);
				}
				lmsg.setRecipients(Message.RecipientType.CC, msgrecipients);
			}
	   	    if(null!=pbccList&&pbccList.size()!=0){
				msgrecipients = new InternetAddress[pbccList.size()];
				for (int n = 0; n < pbccList.size(); n++)
				{
				    String mailTopbcc=new String(((String)pbccList.get(n)).getBytes("GBK"),mailEncode);
					msgrecipients[n] = new InternetAddress(mailTopbcc);
				}
				lmsg.setRecipients(Message.RecipientType.BCC, msgrecipients);
			}	
			lmsg.setSubject(psubject);

			MimeMultipart multi = null; 		
			
			// Without attachments the body is plain text. With any attachment it becomes a
			// multipart with the text first and one part per file, named by
			// FileDataSource.getName, so "/tmp/a.pdf" is attached as "a.pdf".
			if(null==pattFileList||pattFileList.size()==0){
                lmsg.setText(pmessage);
			}else{
			    multi = new MimeMultipart();
			    BodyPart textBodyPart = new MimeBodyPart();
			    textBodyPart.setText(pmessage);
			    multi.addBodyPart(textBodyPart);	
			    String fileName=null;
				for(int n=0; n<pattFileList.size(); n++){
				     fileName=(String)pattFileList.get(n);
				     FileDataSource fds = new FileDataSource(fileName);
				     BodyPart fileBodyPart = new MimeBodyPart();
				     fileBodyPart.setDataHandler(new DataHandler(fds));
				     fileName=fds.getName();
				     fileBodyPart.setFileName(fds.getName());
		             multi.addBodyPart(fileBodyPart);	
				}
				lmsg.setContent(multi);
			}
			lmsg.setSentDate(new Date());
	
            // saveChanges brings the content-derived headers up to date before the message is
            // handed over for sending.
            lmsg.saveChanges(); 
			
			// Timing starts after the message is built, so the logged figure covers only the send
			// itself.
			long btime = System.currentTimeMillis() ;
		
			// Transport.send opens and closes its own connection from the session properties, and
			// no login is made on this path.
			Transport.send(lmsg);
			
			// The log text uses Vector.toString, for example "[a@x, b@y]", with <br> separators.
			lresult = (new StringBuilder(String.valueOf(pfrom))).append("发送成功<br>收件人：").append(ptoList).append("<br>").toString();
		    if(pccList!=null && pccList.size()>0){
		   	    lresult = (new StringBuilder(String.valueOf(lresult))).append("抄　送：").append(pccList).append("<br>").toString();
			}
			if(pbccList!=null && pbccList.size()>0){
			   	lresult = (new StringBuilder(String.valueOf(lresult))).append("密　送：").append(pbccList).append("<br>").toString();
			}
	        lresult = ( new StringBuilder(String.valueOf(lresult))).append("共耗时:").append(String.valueOf(System.currentTimeMillis() - btime)).append("ms<br>").toString();

			EMPLog.log (EMPConstance.EMP_COMM,EMPLog.INFO,0,lresult);
	        return 0;
		}
		catch (MessagingException mex)
		{
			// Address parse errors and send failures are MessagingExceptions and give 10. Other
			// exceptions, such as an unsupported charset name in mailEncode, propagate to the
			// caller.
			lresult = "发送不正常";
			trace(lresult);
			return 10;
		}
   }


    /** 带权限设置发送邮件函数
	 * @return 返回整型值；0，发送成功；1，主机服务器错误；2，发送邮件地址错误；3，收件人地址错误；4，用户或密码错误；6，连接邮件服务器失败；10，其它未知错误。
	 * @param psmtpHost - java.lang.String
	 * @param pfrom - java.lang.String
	 * @param ptoList - java.util.Vector
	 * @param psubject - java.lang.String
	 * @param pmessage - java.lang.String
	 * @param pattFileList - java.util.Vector
	 */
   
   public int authSend(String psmtpHost, String puserName, String ppassword, String pfrom, Vector ptoList,Vector pccList, 
                       Vector pbccList, String psubject, String pmessage, Vector pattFileList) throws Exception
   {
		String lresult = ""; 
		
		 try{
			if ((null==psmtpHost)||(psmtpHost.trim().equals(""))){ psmtpHost=smtpHost; }
			
			if ((null==pfrom)||(pfrom.trim().equals(""))){ pfrom = mailFrom;}
			
			if(null==ptoList||ptoList.size()==0) ptoList=mailToList;
			
			if(null==pccList||pccList.size()==0) pccList=mailccList;
			if(null==pbccList||pbccList.size()==0) pbccList=mailbccList;
			
			// The credentials follow the same fallback rule, but only a null password is rejected,
			// so an empty configured password is still used for login.
			if ((null==puserName)||(puserName.trim().equals(""))){ puserName=userName; }

			if ((null==ppassword)||(ppassword.trim().equals(""))){ ppassword=password; }
			
			/*检查参数是否齐全*/
			if (null==psmtpHost||psmtpHost.trim().equals("") ) return 1;
			if (null==pfrom||pfrom.trim().equals("")) return 2;
			if (null==ptoList||ptoList.size()==0) return 3;
			if (null==puserName||puserName.trim().equals("")) return 4;
			if (null==ppassword) return 4;
			
			InternetAddress msgrecipients[] = (InternetAddress[]) null;
		    Properties props = new Properties(System.getProperties());  //以缺省属性为底，只用于本次发送
	    	props.put( "mail.smtp.host" , psmtpHost ) ;
	    	// Turns on SMTP auth for the session; the credentials are passed to connect below
	    	// rather than through an Authenticator.
	    	props.put( "mail.smtp.auth", "true"); 
	    	if (smtpPort != null) props.put( "mail.smtp.port" , smtpPort ) ;
    		Session mysession = Session.getInstance(props, null); 
			mysession.setDebug(debug);
			
			// The transport is obtained here but connected only after the message is fully built.
			Transport transport = mysession.getTransport("smtp");
			
			MimeMessage lmsg = new MimeMessage(mysession);
			
			pfrom = new String(pfrom.getBytes("GBK"),mailEncode);
			
	   	    lmsg.setFrom(new InternetAddress(pfrom));
	   	    InternetAddress replyAddress[] = {new InternetAddress(pfrom)};
	   	    lmsg.setReplyTo(replyAddress);
	   	
	   	    msgrecipients = new InternetAddress[ptoList.size()];
			for (int n = 0; n < ptoList.size(); n++)
			{
			    String mailTo=new String(((String)ptoList.get(n)).getBytes("GBK"),mailEncode);
				msgrecipients[n] = new InternetAddress(mailTo);
			}
			lmsg.setRecipients(Message.RecipientType.TO, msgrecipients);
			
	   	    if(null!=pccList&&pccList.size()!=0){
				msgrecipients = new InternetAddress[pccList.size()];
				for (int n = 0; n < pccList.size(); n++)
				{
				    String mailTopcc=new String(((String)pccList.get(n)).getBytes("GBK"),mailEncode);
					msgrecipients[n] = new InternetAddress(mailTopcc);
				}
				lmsg.setRecipients(Message.RecipientType.CC, msgrecipients);
			}
	   	    if(null!=pbccList&&pbccList.size()!=0){
				msgrecipients = new InternetAddress[pbccList.size()];
				for (int n = 0; n < pbccList.size(); n++)
				{
				    String mailTopbcc=new String(((String)pbccList.get(n)).getBytes("GBK"),mailEncode);
					msgrecipients[n] = new InternetAddress(mailTopbcc);
				}
				lmsg.setRecipients(Message.RecipientType.BCC, msgrecipients);
			}	
			
			lmsg.setSubject(psubject);
         	
			MimeMultipart multi = null; 		
			
			if(null==pattFileList||pattFileList.size()==0){
                lmsg.setText(pmessage);
			}else{
			    multi = new MimeMultipart();
			    BodyPart textBodyPart = new MimeBodyPart();
			    textBodyPart.setText(pmessage);
			    multi.addBodyPart(textBodyPart);	
			    
				for(int n=0; n<pattFileList.size(); n++){
				     FileDataSource fds = new FileDataSource((String)pattFileList.get(n));
				     BodyPart fileBodyPart = new MimeBodyPart();
				     fileBodyPart.setDataHandler(new DataHandler(fds));
				     fileBodyPart.setFileName(fds.getName());
		             multi.addBodyPart(fileBodyPart);	
				}
				lmsg.setContent(multi);
			}
			lmsg.setSentDate(new Date());
	
            lmsg.saveChanges(); 
 
			try
			{
			    // Any MessagingException from connect gives code 6 instead of the general 10.
			    transport.connect(psmtpHost,puserName, ppassword);
			} 
			
			catch (MessagingException ce)
			{
				lresult = "连接邮件服务器失败";
				trace(lresult);
				return 6;
			}
			
			// Timing starts after connecting, so the logged figure excludes connection setup.
			long btime = System.currentTimeMillis() ;
			
		    try
		    {
		        // The recipients come from the message's own To, CC and BCC headers.
		        transport.sendMessage(lmsg,lmsg.getAllRecipients() );
		    }
		    finally
		    {
		        // close runs in finally so the connection is released even when sendMessage fails;
		        // that failure then reaches the outer catch as 10.
		        transport.close();
		    }
		    
			lresult = (new StringBuilder(String.valueOf(pfrom))).append("发送成功<br>收件人：").append(ptoList).append("<br>").toString();
		    if(pccList!=null && pccList.size()>0){
		   	    lresult = (new StringBuilder(String.valueOf(lresult))).append("抄　送：").append(pccList).append("<br>").toString();
			}
			if(pbccList!=null && pbccList.size()>0){
			   	lresult = (new StringBuilder(String.valueOf(lresult))).append("密　送：").append(pbccList).append("<br>").toString();
			}
	        lresult = ( new StringBuilder(String.valueOf(lresult))).append("共耗时:").append(String.valueOf(System.currentTimeMillis() - btime)).append("ms<br>").toString();

			EMPLog.log (EMPConstance.EMP_COMM,EMPLog.INFO,0,lresult);
	        return 0;
		}
		catch (MessagingException mex)
		{
			lresult = "发送不正常";
			trace(lresult);
			return 10;
		}
   }
	
	public boolean getDebug()
	{
		return debug;
	}


	public String getMailFrom()
	{
		return mailFrom;
	}


	/**
	 * Returns the same list as getMailToList.
	 */
	public Vector getMailTo()
	{
		return mailToList;
	}


	public String getSmtpHost()
	{
		return smtpHost;
	}


	public String getPassword()
	{
		return password;
	}


	public String getUserName()
	{
		return userName;
	}


	public Vector getMailToList()
	{
		return mailToList;
	}


	public void setMailFrom(String value)
	{
		mailFrom = value;
	}

	/**
	 * Splits the input on ';' into a new Vector; null or blank input leaves the previous list in
	 * place rather than clearing it.
	 */
	public void setMailToList(String mailToString)
	{
		if (!(null==mailToString || "".equals(mailToString.trim())))
		{
			StringTokenizer token = new StringTokenizer(mailToString, ";");
			mailToList = new Vector(token.countTokens());
			while (token.hasMoreElements())
			{
				mailToList.add(token.nextElement());
			}
		}
	}
	
	
	/**
	 * Applies the same splitting and keep-on-blank rule to the default CC list.
	 */
	public void setMailccList(String mailccString)
	{
		if (!(null==mailccString || "".equals(mailccString.trim())))
		{
			StringTokenizer token = new StringTokenizer(mailccString, ";");
			mailccList = new Vector(token.countTokens());
			while (token.hasMoreElements())
			{
				mailccList.add(token.nextElement());
			}
		}
	}
	
	/**
	 * Applies the same splitting and keep-on-blank rule to the default BCC list.
	 */
	public void setMailbccList(String mailbccString)
	{
		if (!(null==mailbccString || "".equals(mailbccString.trim())))
		{
			StringTokenizer token = new StringTokenizer(mailbccString, ";");
			mailbccList = new Vector(token.countTokens());
			while (token.hasMoreElements())
			{
				mailbccList.add(token.nextElement());
			}
		}
	}
	
	


	public void setSmtpHost(String value)
	{
		smtpHost = value;
	}
	/**
	 * Put into the session properties as mail.smtp.port only when it is not null.
	 */
	public void setSmtpPort(String value)
	{
		smtpPort = value;
	}


	public void setPassword(String value)
	{
		password = value;
	}


	public void setUserName(String value)
	{
		userName = value;
	}
	
	
	/**
	 * Logs at ERROR level with a fixed prefix and is used on the failure returns of both send
	 * methods.
	 */
	private void trace(String info)
	{
		EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "send mail error: " + info); 
	}
	
	/**
	 * The name must be a charset the JVM supports, otherwise each send throws an
	 * UnsupportedEncodingException to its caller.
	 */
	public void setMailEncode(String value)
	{
		mailEncode = value;
	}
	
	public void setDebug(boolean b)
	{
		debug = b;
	}

}
