/*
 * Maps controller names to controllers and keeps a list of request interceptors.
 * getRequestInterceptors returns the dispatcher's own list, so additions made through it are
 * visible to the dispatcher.
 */
package com.obmerex.emp.web.portlet;

import com.obmerex.emp.web.portlet.mvc.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMPRequestDispatcher{
	
    private List requestInterceptors = new ArrayList();
    private Map controllers = new HashMap();

    public Controller getController(String action){
    	// Null when no controller is registered under the action name.
    	return (Controller)controllers.get(action);
    }
    
    public List getRequestInterceptors() {
        return requestInterceptors;
    }

    public void addController(Controller controller) {
        // A name already present is overwritten by the new controller.
        controllers.put(controller.getName(), controller);
    }
}
