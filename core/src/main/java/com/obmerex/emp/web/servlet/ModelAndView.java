/*
 * Pairs a controller's result model with the view that should present it.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.web.servlet.view.View;

import java.util.Map;

/**
 * 记录了Model和View两个对象，在请求处理中调用Controller之后返回一个ModelAndView给调用者，调用者根据Model和View对结果进行组装处理，最终输出。
 */
public class ModelAndView {

    private Object view;
    private Map model;

    public ModelAndView(Map model, Object view) {
        this.model = model;
        this.view = view;
    }

    /**
     * The cast happens on each call, so a non-View object fails here, not in the constructor.
     */
    public View getView(){
        return (View)view;
    }

    public Map getModel(){
        return model;
    }
}
