/*
 * Holds display texts for exceptions, grouped by id and loaded from an XML file into one static
 * instance shared by all callers. initiateMessage parses the messageGroup elements into
 * CMISMessageGroup objects, then publishes a new instance through the volatile field;
 * reloadMessage repeats this with the stored path. A lookup finds a group by id and then a message
 * by key, and falls back to the group's "default" entry when the group asks for it. Class-based
 * lookups try the full class name and then the simple name. Exception-based lookups use the error
 * code as the key and may fall back to the exception's show message. Every lookup returns null
 * until initiateMessage has run.
 */
package com.lanrovio.cmis.message;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.component.xml.XMLDocumentLoader;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.lanrovio.cmis.base.CMISException;

import java.text.MessageFormat;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * 用来保存CMIS异常信息显示的类
 *
 */
public class CMISMessageManager {

  /**
   * Volatile, so an instance published by initiateMessage is seen by lookups on other threads.
   */
  protected static volatile CMISMessageManager messageManager = null;

  protected String messageFilePath = null;

  // 按组ID保存消息组
  private HashMap messageGroup = new HashMap();

  private CMISMessageManager(String file_path) {
    super();
    messageFilePath = file_path;
  }

  private void addMessageGroup(CMISMessageGroup group) {
    messageGroup.put(group.getId(), group);
  }

  public static void initiateMessage(String file_path) {
    // The new instance is published only after parsing, so lookups made meanwhile see the previous one.
    CMISMessageManager manager = new CMISMessageManager(file_path);
    // 装载初期化数据
    GeneralComponentParser parser = new GeneralComponentParser();
    ComponentFactory messageFactory = new ComponentFactory();
    messageFactory.setComponentParser(parser);

    try {
      XMLDocumentLoader loader = new XMLDocumentLoader();
      Document document = loader.loadXMLDocument(file_path);
      NodeList nodeList = document.getElementsByTagName("messageGroup");
      for (int i = 0; i < nodeList.getLength(); i++) {

        Node node = nodeList.item(i);
        if (node.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }

        Object aBean = parser.parseTheElement(document, node);
        // Parsed beans that are not CMISMessageGroup are dropped.
        if (aBean instanceof CMISMessageGroup) {
          manager.addMessageGroup((CMISMessageGroup) aBean);
        }
      }
    }
    catch (Exception e) {
      // After a load or parse error, the manager is still published below, holding whatever groups
      // were added before the failure, possibly none.
      EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0, "An exception occured when load messageManager in file["
          + file_path + "]!", e);
    }
    messageManager = manager;
  }

  public static void reloadMessage() {
    // Reloading needs an earlier initiateMessage; without one, only a warning is logged.
    if (messageManager != null && messageManager.messageFilePath != null) {
      initiateMessage(messageManager.messageFilePath);
    }
    else {
      EMPLog.log(EMPConstance.EMP_CORE, EMPLog.WARNING, 0, "There is no exist messageManager instance!");
    }
  }

  /**
   * Reads groups from the published static instance and returns null when the id or the key is not
   * found and no default applies.
   */
  protected String getMessage(String id, String key) {
    if (messageManager == null) {
      return null;
    }

    String result = null;

    CMISMessageGroup group = (CMISMessageGroup) messageManager.messageGroup.get(id);
    if (group == null) {
      return result;
    }

    CMISMessage messageObj = group.getMessage(key);
    if (messageObj != null) {
      result = messageObj.getDisplay();
    }
    else if (group.isNeedDefault()) {
      messageObj = group.getMessage("default");
      result = messageObj.getDisplay();
    }
    return result;

  }

  public static String getMessage(String id, String key, Object[] args) {
    String result = null;
    if (messageManager == null) {
      return result;
    }

    CMISMessageGroup group = (CMISMessageGroup) messageManager.messageGroup.get(id);
    if (group == null) {
      return result;
    }

    CMISMessage messageObj = group.getMessage(key);
    if (messageObj != null) {
      result = messageObj.getDisplay();
      // For example, display "Amount {0} exceeds {1}" with args {100, 50} gives "Amount 100
      // exceeds 50".
      if (args != null) {
        result = MessageFormat.format(result, args);
      }
    }
    else if (group.isNeedDefault()) {
      // The default message is returned as stored, with args not applied.
      messageObj = group.getMessage("default");
      result = messageObj.getDisplay();
    }
    return result;
  }

  /*
   * 返回消息对象；有参数时用参数格式化其显示内容
   */
  public static CMISMessage getCMISMessage(String id, String key, Object[] args) {
    String result = null;
    if (messageManager == null) {
      return null;
    }

    CMISMessageGroup group = (CMISMessageGroup) messageManager.messageGroup.get(id);
    if (group == null) {
      return null;
    }

    CMISMessage messageObj = group.getMessage(key);
    if (messageObj != null) {
      // With args, a new CMISMessage with only the formatted display set is returned and the
      // stored message is left unchanged. Without args, the stored object itself is returned.
      if (args != null) {
        result = messageObj.getDisplay();
        result = MessageFormat.format(result, args);
        messageObj = new CMISMessage();
        messageObj.setDisplay(result);
      }
    }
    else if (group.isNeedDefault()) {
      messageObj = group.getMessage("default");
    }
    return messageObj;
  }

  protected String getMessage(Class thrown_class, String key) {
    if (messageManager == null) {
      return null;
    }

    String id = thrown_class.getName();
    String result = messageManager.getMessage(id, key);

    // Looks up by full class name first, then by simple name, e.g.
    // "com.lanrovio.cmis.base.CMISException" retries as "CMISException". A name without a dot is
    // tried twice unchanged.
    if (result == null) {
      id = id.substring(id.lastIndexOf(".") + 1);
      result = messageManager.getMessage(id, key);
    }

    return result;
  }

  protected String getMessage(Class thrown_class, String key, Object[] args) {
    if (messageManager == null) {
      return null;
    }

    String id = thrown_class.getName();
    // This resolves to the static getMessage(String, String, Object[]), which formats with args.
    String result = getMessage(id, key, args);

    if (result == null) {
      id = id.substring(id.lastIndexOf(".") + 1);
      result = getMessage(id, key, args);
    }

    return result;
  }

  protected CMISMessage getCMISMessage(Class thrown_class, String key, Object[] args) {
    if (messageManager == null) {
      return null;
    }

    String id = thrown_class.getName();
    // When the full-name lookup returns null, the simple class name is tried next, as in
    // getMessage above.
    CMISMessage result = getCMISMessage(id, key, args);

    if (result == null) {
      id = id.substring(id.lastIndexOf(".") + 1);
      result = getCMISMessage(id, key, args);
    }

    return result;
  }

  public static String getMessage(CMISException exception) {
    if (messageManager == null) {
      return null;
    }

    // The error code is the key, searched under the exception's runtime class. If no text is
    // configured, the exception's own show message is used.
    String key = exception.getErrorCode();
    String result = messageManager.getMessage(exception.getClass(), key);

    if (result == null) {
      result = exception.getShowMessage();
    }

    return result;
  }

  public static String getMessage(CMISException exception, Object[] args) {
    if (messageManager == null) {
      return null;
    }

    String key = exception.getErrorCode();
    String result = messageManager.getMessage(exception.getClass(), key, args);

    if (result == null) {
      result = exception.getShowMessage();
    }

    return result;
  }

  /*
   * 未找到配置的消息时，以异常的显示信息构造消息对象
   */
  public static CMISMessage getCMISMessage(CMISException exception, Object[] args) {
    if (messageManager == null) {
      return null;
    }

    String key = exception.getErrorCode();
    CMISMessage result = messageManager.getCMISMessage(exception.getClass(), key, args);

    // When nothing is configured, the show message is wrapped in a new CMISMessage, so once a
    // manager exists the result is never null.
    if (result == null) {
      result = new CMISMessage();
      result.setDisplay(exception.getShowMessage());
    }

    return result;
  }

  public static String getMessage(Exception exception, String key) {
    if (messageManager == null) {
      return null;
    }
    // There is no show-message fallback here, so a missing group or key gives null.
    String result = messageManager.getMessage(exception.getClass(), key);

    return result;
  }

  public static String getMessage(Exception exception, String key, Object[] args) {
    if (messageManager == null) {
      return null;
    }

    String result = messageManager.getMessage(exception.getClass(), key, args);

    return result;
  }

  public static CMISMessage getCMISMessage(Exception exception, String key, Object[] args) {
    if (messageManager == null) {
      return null;
    }

    // Returns null when neither class name matches a group or when no message or default exists.
    CMISMessage result = messageManager.getCMISMessage(exception.getClass(), key, args);

    return result;
  }
}
