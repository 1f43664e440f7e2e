/*
 * Holds the settings shared by all formats in one conversion: the check codes used when a format
 * leaves its own unset, the tag path stack, the Context, and whether tag names may repeat.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.core.Context;

import java.util.Map;
import java.util.Stack;

/**
 * Formatter运行时的配置信息,包括当前Package,以及Package属性等
 * 
 */
public class XMLConfig {

    /**
     * CHECK_NOT_SET (-1) means no choice was made; the codes 0 to 4 are the only ones the format
     * setters accept.
     */
    public static final int CHECK_NOT_SET = -1;
    
    public static final int CHECK_EMPTY = 0;

    public static final int CHECK_THROW_EXCEPTION = 1;

    public static final int CHECK_NULL = 2;

    public static final int CHECK_IGNORE = 3;

    public static final int CHECK_EMPTY_ELEMENT_TAG = 4;

    
    String packageId;

    Map packageAttrs;

    int checkNull = CHECK_NOT_SET, checkEmpty = CHECK_NOT_SET, checkExist = CHECK_NOT_SET;

    Stack tagNamePath; // 当前XMLTag的路径

    Context context; // 当前Context,用以读取变量和数据

    boolean repeatTagNames = false; // 是否可能存在元素名重复的XML报文

    public int getCheckEmpty() {
        return checkEmpty;
    }

    public int getCheckExist() {
        return checkExist;
    }

    public int getCheckNull() {
        return checkNull;
    }

    public Context getContext() {
        return context;
    }

    public Map getPackageAttrs() {
        return packageAttrs;
    }

    public String getPackageId() {
        return packageId;
    }

    public Stack getTagNamePath() {
        return tagNamePath;
    }
}
