/*
 * Serves a signed-on user's permission definition as UTF-8 JSON text. doRequest reads the user id,
 * stored under the configured userIdField key, and an optional instuCde from the session context.
 * doGetDefine then loads PERMISSIONFILE_PATH/client/instuCde/userId.json, setShortCut splices in
 * the user's shortcut entries from PERMISSIONFILE_PATH/client/userId.sc, and outputContent writes
 * the bytes or an error string. setHomepageGadgetMenu works the same way, inserting the user's
 * saved homepage gadgets from the database after the customHomePage entry. Failures are logged and
 * reported as text in the response body rather than as an HTTP error status.
 */
package com.lanrovio.cmis.taskInfo;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;
import com.obmerex.emp.web.taskInfo.TaskInfoProvider;
import com.lanrovio.cmis.base.CMISConstance;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * @Description 实现按需定制presentationContext.json文件 
 *
 */
public class CMISPermissionJSONController extends  EMPRequestController {

	protected TaskInfoProvider taskInfoProvider =null;
	/**
	 * Name of the session-context entry that holds the user id; it is set through setUserIdField
	 * and read by doRequest and setHomepageGadgetMenu.
	 */
	private String userIdField;
	
	public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) {
        if (openMonitor) {
            accessInfo.newAccess();
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        
        Session session = null;
        String userId = null;
        String instuCde = null;
		try {
			// Any failure here, such as a missing session or context entry, is swallowed and
			// leaves userId null, which leads to the not-signed-on message below; instuCde stays
			// null when the context lacks it.
			session = this.getSessionManager().getSession(request, response, false);
			Context sessionCtx = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
			userId = (String)sessionCtx.getDataValue(userIdField);
			if(sessionCtx.containsKey("instuCde")){
				instuCde = (String)sessionCtx.getDataValue("instuCde");
			}
		} catch (Exception e) {}
        
        if(userId!=null) {
        	Object obj = doGetDefine(request, response, userId,instuCde);
        	outputContent(response, obj);
        } else {
        	outputContent(response, "You have not signOned!");
        }
        return null;
    }
	/**
	 * 读取文件内容
	 * @param file
	 * @return
	 */
	private String readFile(File file) {
		String  result = null;
		if(file.isFile()){
			BufferedInputStream bis=null;
			FileInputStream fis=null;
			try {
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				// The whole file is read in one call sized by available() and decoded as GBK.
				// result stays null if the path is not a regular file or reading fails.
				int i = bis.available();
				byte[] context = new byte[i];
				bis.read(context);	
				result = new String(context,"GBK");	
				
			} catch (Exception ex) {
				EMPLog.log(EMPConstance.EMP_TASKINFO, EMPLog.ERROR, 0,
						"Fail to get file!", ex);
			}finally{
				if(bis!=null){
					try {
						bis.close();
					} catch (IOException e) {}
				}
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {}
				}
			}			
		}
		return result;
	}
	/**
	 * 设置快捷菜单
	 * @param permission 
	 * @return String
	 */
	private String setShortCut(String permission,String userId) throws SQLException{
			//用户
	        String fileName = CMISConstance.PERMISSIONFILE_PATH+"/client/"+userId+".sc";
	        
	        /** 快捷菜单 **/
	        String sc = null;
	        String model = "{id:'kjcd',label:'快捷菜单'}";
	        
	        File file = new File(fileName);
	        sc = readFile(file);
	        
	        // Shortcut text of three characters or fewer after trimming counts as none. Example: a
	        // .sc file holding {id:'a'} turns the marker {id:'kjcd',label:'快捷菜单'} into
	        // {id:'kjcd',label:'快捷菜单',children:[{id:'a'}]}, built from the model up to its closing
	        // brace.
	        if(sc!=null&&sc.trim().length()>3){
	        	StringBuffer sb = new StringBuffer(model.substring(0,model.indexOf("}")));
		        sb.append(",children:[");
		        sb.append(sc.trim()).append("]}");
		        
		        // Only the first exact occurrence of the marker is replaced; if the permission
		        // text lacks it, the text is returned unchanged.
		        int position = permission.indexOf(model);
		        if(position != -1){
		        	String head = permission.substring(0, position);
		        	String end = permission.substring(position+model.length());
		        	permission = head+sb.toString()+end;
		        }
	        }
	        return permission;
	}
	/**
	 * 设置首页小工具的资源库&定制[案例]
	 * @param permission 
	 * @return String
	 */
	private String setHomepageGadgetMenu(HttpServletRequest request, HttpServletResponse response,String userId,String permission)throws Exception{
		Session session = this.getSessionManager().getSession(request, response, false);
		Context sessionCtx = (Context)session.getAttribute(EMPConstance.ATTR_CONTEXT);
		// The userId argument is overwritten with the session's value, so the caller's value has
		// no effect.
		userId = (String)sessionCtx.getDataValue(userIdField);
		
		DataSource dataSource = (DataSource)sessionCtx.getService("dataSource");
		// The connection is taken before the customHomePage check, so the finally block also
		// closes it on the early return.
		Connection connection = ConnectionManager.getConnection(dataSource);
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			//查询首页小工具自定义(我的首页)
			String subMenu;
			if(!permission.contains("customHomePage"))return permission;
				StringBuffer sb = new StringBuffer();
				sb.append("select hg.gadget_id,hg.gadget_title,gadget_url_resize ")
				.append("from homepage_gadget hg, homepage_gadget_custom hc ")
				.append("where hg.gadget_id = hc.gadget_id ")
				.append("\tand hc.user_id=?");
				
				stmt = connection.prepareStatement(sb.toString());
				stmt.setString(1, userId);
				rs = stmt.executeQuery();
				
				sb = new StringBuffer();
				while(rs.next()) {
					// Each row becomes
					// {id:'gadget_id',label:'title',action:'queryGadgetResize.do?gadgetId=gadget_id'}
					// followed by a comma.
					sb.append("{")
					  .append("id:'").append(rs.getString(1)).append("',")
					  .append("label:'").append(rs.getString(2)).append("',")
					  .append("action:'").append("queryGadgetResize.do?gadgetId=").append(rs.getString(1)).append("'")
					  .append("},");
				}
				subMenu = sb.toString();
				if(subMenu==null||subMenu.equals("")) return permission;
				// With rows g1 and g2, this strips the trailing comma and adds a leading one,
				// giving ,{…g1…},{…g2…}. That text goes just after the first closing brace that
				// follows customHomePage, so the gadgets become sibling entries.
				subMenu = ","+subMenu.substring(0,subMenu.length()-1);
				
				int i = permission.indexOf("}", permission.indexOf("customHomePage"));
				StringBuffer sb1 = new StringBuffer(permission);
				sb1.insert(i+1, subMenu);
				permission = sb1.toString();
				
			
		} catch (Exception e) {
			// Errors in the query are only printed, and permission is returned as it stood,
			// without gadgets.
			e.printStackTrace();
		}finally{
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			if(connection!=null) connection.close();
		}
		return permission;
	}
	private Object doGetDefine(HttpServletRequest request, HttpServletResponse response, String userId,String instuCde) {
		// Files are grouped by institution: user u1 at institution 001 reads client/001/u1.json,
		// and when instuCde is null the string concatenation makes the folder the literal null.
		String fileName = CMISConstance.PERMISSIONFILE_PATH+"/client/"+instuCde+"/"+userId+".json";
		byte[] result=null;
		File file = new File(fileName);
		if(file.isFile()){
			BufferedInputStream bis=null;
			FileInputStream fis=null;
			try {
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				int i = bis.available();
				result = new byte[i];
				bis.read(result);
				
				// The permission file is decoded as UTF-8, passed through setShortCut and
				// re-encoded as UTF-8. A byte[] return marks success, and each failure path
				// returns a String instead.
				String aStr = setShortCut(new String(result,"UTF-8"),userId);
				result = aStr.getBytes("UTF-8");
				return result;
			} catch (Exception ex) {
				EMPLog.log(EMPConstance.EMP_TASKINFO, EMPLog.ERROR, 0,
						"Fail to get the user named[" + userId+ "]'s permissionFile!", ex);
				return "JSON define Error!" + ex.getMessage();
			}finally{
				if(bis!=null){
					try {
						bis.close();
					} catch (IOException e) {}
				}
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {}
				}
			}			
		}else {
			EMPLog.log(EMPConstance.EMP_TASKINFO, EMPLog.ERROR, 0, 
					"Can not find the User named[" + userId + "] signOn file!", null);
			return "Can not find the User named["+userId+"] signOn file!";
		}
	}

	private void outputContent(HttpServletResponse response,Object content){
		try {
			// Strings are encoded as UTF-8 and byte arrays are written as they are; any other
			// type, null included, writes nothing. Write failures are logged, not thrown.
			if(content instanceof String){//usual content
				response.getOutputStream().write(((String)content).getBytes("UTF-8"));				
			}else if(content instanceof byte[]){//file stream
				response.getOutputStream().write((byte[])content);	
			}
		}catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to output taskInfo content.", e);
		}	
	}
	
	public long getLastModified(HttpServletRequest request) {
        // Following the servlet convention, -1 reports that no last-modified time is known.
        return -1;
    }

	/**
	 * @return the taskInfoProvider
	 */
	public TaskInfoProvider getTaskInfoProvider() {
		return taskInfoProvider;
	}

	/**
	 * @param taskInfoProvider the taskInfoProvider to set
	 */
	public void setTaskInfoProvider(TaskInfoProvider taskInfoProvider) {
		this.taskInfoProvider = taskInfoProvider;
	}
	/**
	 * @return the userIdField
	 */
	public String getUserIdField() {
		return userIdField;
	}
	/**
	 * @param userIdField the userIdField to set
	 */
	public void setUserIdField(String userIdField) {
		this.userIdField = userIdField;
	}


}
