/*
 * Declares a view type that adds no behaviour to AbstractView.
 */
package com.obmerex.emp.web.portlet.view;

public class ExcelView extends AbstractView {

}
