/*
 * Sends one mail through a SendMailService looked up by name from the Context, using values read
 * from the Context. execute reads the credentials first, then the semicolon-separated recipient
 * and attachment lists, then the subject and body, each from a context field whose name was set by
 * a setter. It then calls authSend when hostType is "1" and send otherwise. Each failing stage
 * returns its own string code instead of throwing, and "0" comes back only when the service itself
 * returns 0.
 */
package com.obmerex.emp.comm.mail;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.log.EMPLog;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * SendMailAction
 * 
 * <p> Title: SendMailAction
 * <p> Description: 
 * 发送邮件Action
 */
public class SendMailAction extends EMPAction
{
	/**
	 * Passed to the service unchanged; a null or blank host makes the service fall back to its own
	 * configured host.
	 */
	String smtpHost = null;
	String mailFormat = null;
	/**
	 * Every field ending in Field holds the name of a context data entry, not the value itself.
	 */
	String userNameField = null;
	String passwordField = null;
	String mailFromField = null;
	String mailToListField = null;
	String mailccListField = null;
	String mailbccListField = null;
	/**
	 * Compared after trimming: "1" selects authenticated sending, and any other value selects the
	 * plain send.
	 */
	String hostType = null;
	String filePathField = null;
	String serviceName = null;
	String subjectField = null;
	String contentField = null;
	
	public SendMailAction()
	{
	
	}
		
	
	/**
	* SendMailAction execute logic
	* @param context com.obmerex.emp.core.Context
	* @return java.lang.String
	* @exception com.obmerex.emp.core.EMPException   	
	*/
	public String execute(Context context) throws EMPException
	{
		String userName = null;
		String password = null;
		String mailFrom = null;
		Vector mailToList;
		Vector mailccList;
		Vector mailbccList;
		// Any exception while reading the sender or the credentials returns "2" before any list is
		// parsed.
		try
		{
			userName = (String)context.getDataValue(userNameField);
			password = (String)context.getDataValue(passwordField);
			mailFrom = (String)context.getDataValue(mailFromField);
			// A list stays null when its field name is unset, so the service falls back to its own
			// configured list for it.
			mailToList = null;
			mailccList = null;
			mailbccList = null;
		} catch (Exception e1)
		{
			return "2";
		}
		try
		{
		    if(mailToListField!=null){
				String field = (String)context.getDataValue(mailToListField);
				// StringTokenizer drops empty tokens, so "a@x;;b@y" gives two recipients and a
				// value of only ";" gives an empty list.
				StringTokenizer token = new StringTokenizer(field,";");
				mailToList = new Vector(token.countTokens());
				while (token.hasMoreElements())
				{
					mailToList.add(token.nextElement());
				}
		    }
		    if(mailccListField!= null){
				String field = (String)context.getDataValue(mailccListField);
				StringTokenizer token = new StringTokenizer(field,";");
				mailccList = new Vector(token.countTokens());
				while (token.hasMoreElements())
				{
					mailccList.add(token.nextElement());
				}
		    }
			if(mailbccListField!= null){
				String field = (String)context.getDataValue(mailbccListField);
				StringTokenizer token = new StringTokenizer(field,";");
				mailbccList = new Vector(token.countTokens());
				while (token.hasMoreElements())
				{
					mailbccList.add(token.nextElement());
				}
		    }
		} catch (Exception e1)
		{
			return "3";
		}
		Vector attFiles = null;
		try
		{
		    // Every listed path must exist on disk. The first missing one throws, and the catch
		    // below turns that into "5", so no mail goes out with only part of the attachments.
		    if((filePathField != null) && (!"".equals(filePathField)) ){
		        String filePath2 = (String)context.getDataValue(filePathField);
			    StringTokenizer token = new StringTokenizer(filePath2,";");
			    attFiles = new Vector(token.countTokens());
				while (token.hasMoreElements())
				{
					String file = (String)token.nextElement();
					File f = new File(file);
					if (!f.exists())
						throw new EMPException("SendMailAction.execute(),file missed:" + file);
					attFiles.add(file);
				}
		    }	
		}
		catch (Exception e1)
		{
			return "5";
		}
		String subject = "";
		String content = "";
		if( subjectField != null ){
		    try
			{   
				subject = (String)context.getDataValue(subjectField);
			}
			catch (Exception e)
			{
				return "10";
			}
		}
		
		// An explicit content field wins. The named format is rendered against the context only
		// when no content field is set, and with neither the body stays empty.
		if (contentField!= null){
			try
			{
				content = (String)context.getDataValue(contentField);
			}
			catch (Exception e)
			{
				return "10";
			}
		}else{
	        if (mailFormat != null)
		    {
				try
				{
					content = (String)context.getFormat(mailFormat).format(context);
				} catch (Exception e)
				{
					return "-1";
				}
			}
        }
		try
		{
			// A service that cannot be found under serviceName gives "7" before any send is tried.
			SendMailService service = (SendMailService) context.getService(serviceName);
			if (service == null)
			{
				return "7";
			}
			int retCode = 0;
			try
			{
				
				// A null hostType throws here, inside the inner try, so the result is "-2".
				if(hostType.trim().equals("1")){
				     retCode = service.authSend(smtpHost, userName, password, mailFrom, mailToList, mailccList, mailbccList, subject, content, attFiles);
				}else{
				     retCode = service.send(smtpHost, mailFrom, mailToList, mailccList, mailbccList, subject, content, attFiles);
				}
			} catch (Exception e)
			{
				return "-2";
			}
			
			// A nonzero service code is turned into an exception, so the outer catch logs it with
			// the code in the message and returns "10".
			if (retCode != 0)
			{
				throw new EMPException("endMailAction.execute(),send mail error. retCode:" + retCode);
			}
			return String.valueOf(retCode);
		} catch (Exception e)
		{
			EMPLog.log(EMPConstance.EMP_COMM, EMPLog.ERROR, 0, "SendMailAction.execute(),send mail error." + e.getMessage(), e);
			return "10";
		}
	}

	public void setSmtpHost(String value)
	{
		smtpHost = value;
	}


	public void setUserNameField(String value)
	{
		userNameField = value;
	}


	public void setPasswordField(String value)
	{
		passwordField = value;
	}


	public void setMailFromField(String value)
	{
		mailFromField = value;
	}


	public void setMailToListField(String value)
	{
		mailToListField = value;
	}
	public void setMailccListField(String value)
	{
		mailccListField = value;
	}
	public void setMailbccListField(String value)
	{
		mailbccListField = value;
	}
	public void setSubjectField(String value)
	{
		subjectField = value;
	}
	public void setContentField(String value)
	{
		contentField = value;
	}
	
	public void setHostType(String value)
	{
		hostType = value;
	}


	public void setFilePathField(String value)
	{
		filePathField = value;
	}

	public void setMailFormat(String value)
	{
		mailFormat = value;
	}
	public void setServiceName(String value)
	{
		serviceName = value;
	}	
	

	public String toString()
	{
		String s = "<" + getName();
		s += ">";
		return s;
	}
}
