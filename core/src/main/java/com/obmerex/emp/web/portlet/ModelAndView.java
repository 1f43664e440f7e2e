/*
 * Pairs a model map with a view. The view is stored as Object and only cast to View in getView, so
 * a value of another type fails there rather than at construction.
 */
package com.obmerex.emp.web.portlet;

import com.obmerex.emp.web.portlet.view.View;

import java.util.Map;

public class ModelAndView {
    private Object view;
    private Map model;

    /**
     * Leaves both model and view null; EMPMultiRequestController.endRequest returns early when the
     * model is null.
     */
    public ModelAndView(){
        super();
    }

    public ModelAndView(final Map model, final Object view) {
        super();
        this.model = model;
        this.view = view;
    }

    public View getView() {
        return (View) this.view;
    }

    public Map getModel() {
        return this.model;
    }
}
