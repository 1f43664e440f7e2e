/*
 * Contract for a setup step that is given the flow component factory.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;

public interface Initializer {

	public void initialize (  EMPFlowComponentFactory componentFactory ) throws Exception ;

}
