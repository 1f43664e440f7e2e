/*
 * Copies values from the context data model into request attributes so that JSP code can read them
 * as plain Java objects. Which mode runs is decided by the set attributes in order: icollName
 * first (one row, one field of a row, or the whole list), then kcollName, then dataName. Keyed
 * collections become HashMaps through the recursive getKCollContent, and nested indexed
 * collections become lists of such maps. The attribute key is the tag's name when given, else the
 * element's own name. Each branch sets its attribute last, so any exception leaves no attribute
 * set.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * 
 * 从上下文数据模型中获取数据对象
 */
public class EMPDataTag extends EMPTagSupport {
    private String icollName;
    private String line;
    private String dataName;
    private String kcollName;

    public int doStartTag() throws JspException {
        try {
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

            if (icollName != null) {
                // 从上下文模型中获取ICollection对象，如果配置了name属性，则用name做为key，否则按原名称为key
                String name = null;
                // name stays null here so that each sub-branch can default it to the name of the
                // element it actually stores.
                if (this.name != null) {
                    name = this.name;
                }
                IndexedCollection icoll = (IndexedCollection) getDataElement(icollName);

                List icollData = new ArrayList();
                if ((line != null) && (dataName == null)) {
                    // 获取ICollection中指定的line对应的Collection的数据
                    KeyedCollection kcoll = (KeyedCollection) icoll.getElementAt(Integer.parseInt(line));
                    Map kcollData = getKCollContent(kcoll);
                    if (name == null) {
                        name = kcoll.getName();
                    }
                    request.setAttribute(name, kcollData);
                } else if ((line != null) && (dataName != null)) {
                    // 获取ICollection中指定的line对应的Collection中指定的数据
                    KeyedCollection kcoll = (KeyedCollection) icoll.getElementAt(Integer.parseInt(line));
                    Iterator keyIterator = kcoll.keySet().iterator();
                    // The keys are scanned for an exact match with dataName; if none matches, no
                    // attribute is set.
                    for (int j = 0; j < kcoll.size(); j++) {
                        String aKey = (java.lang.String) keyIterator.next();
                        if (dataName.equals(aKey)) {
                            Object value = kcoll.getDataValue(aKey);
                            if (name == null) {
                                name = aKey;
                            }
                            request.setAttribute(name, value);
                            break;
                        }
                    }
                } else {
                    // 获取ICollection中的所有数据,如果没有指定name属性，则默认使用原名称作为key
                    for (int i = 0; i < icoll.size(); i++) {
                        KeyedCollection kcoll = (KeyedCollection) icoll.getElementAt(i);
                        Map kcollData = getKCollContent(kcoll);
                        icollData.add(kcollData);
                    }
                    if (name == null) {
                        name = icoll.getName();
                    }
                    request.setAttribute(name, icollData);
                }
            } else if (kcollName != null) {
                // 从上下文模型中获取KCollection对象，如果配置了name属性，则用name做为key，否则按原名称为key
                String name = kcollName;
                if (this.name != null) {
                    name = this.name;
                }
                KeyedCollection kcoll = (KeyedCollection) super.getDataElement(kcollName);
                Map kcollData = getKCollContent(kcoll);
                request.setAttribute(name, kcollData);
            } else {
                
                String name = dataName;
                if (this.name != null) {
                    name = this.name;
                }
                // The dataName branch is also taken when neither collection name is set; a null
                // dataName then fails in the lookup and the exception is swallowed.
                DataField field = (DataField) getDataElement(dataName);
                Object value = field.getValue();
                request.setAttribute(name, value);
            }

        } catch (Exception e) {
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Builds the map recursively, e.g. a record with field id=5 and a list "items" of two records
     * gives {id=5, items=[{…},{…}]}. Nested collections are keyed by their getName() rather than
     * by the iteration key.
     */
    private Map getKCollContent(KeyedCollection kcoll) throws InvalidArgumentException {
        Map kcollData = new HashMap();
        // 获取KeyedCollection中的所有数据，以字段名称(子集合则以其名称)作为key
        Iterator keyIterator = kcoll.keySet().iterator();
        // The loop runs size() times and takes one key per pass, so it relies on keySet having
        // exactly size() entries.
        for (int j = 0; j < kcoll.size(); j++) {
            String aKey = (java.lang.String) keyIterator.next();
            Object obj = kcoll.getDataElement(aKey);
            if (obj instanceof IndexedCollection) {
                IndexedCollection icoll = (IndexedCollection) obj;
                List icollData = new ArrayList();
                for (int i = 0; i < icoll.size(); i++) {
                    KeyedCollection subKcoll = (KeyedCollection) icoll.get(i);
                    Map subKcollData = getKCollContent(subKcoll);
                    icollData.add(subKcollData);
                }
                kcollData.put(icoll.getName(), icollData);
            } else if (obj instanceof KeyedCollection) {
                KeyedCollection subKcoll = (KeyedCollection) obj;
                Map subKcollData = getKCollContent(subKcoll);
                kcollData.put(subKcoll.getName(), subKcollData);
            } else {
                // Any element that is not a collection is cast to DataField; another type throws
                // ClassCastException, which reaches the catch in doStartTag.
                DataField field = (DataField) obj;
                Object value = field.getValue();
                kcollData.put(aKey, value);
            }

        }
        return kcollData;
    }

    public void setIcollName(String name) {
        this.icollName = name;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public void setDataName(String name) {
        this.dataName = name;
    }

    public void setKcollName(String name) {
        this.kcollName = name;
    }
}
