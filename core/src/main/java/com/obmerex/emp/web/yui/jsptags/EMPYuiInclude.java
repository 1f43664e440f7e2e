/*
 * Writes script and stylesheet tags for the YUI modules and project scripts that its boolean
 * attributes select. doStartTag first works out the shared YUI modules the chosen features depend
 * on. It then appends tags in a fixed order: core YUI files, shared modules, feature modules and
 * their styles, then project scripts. Each path passes through getJS or getCSS, which prefix
 * scriptPath and resolve the result with getFileURL. The body is skipped.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;


public class EMPYuiInclude extends EMPTagSupport{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Joined directly to file names, so it needs a trailing slash: "scripts/" + "yui/emp.js" gives
	 * "scripts/yui/emp.js".
	 */
	private String scriptPath = "scripts/";
	
	/**
	 * When true it suppresses every stylesheet, whatever the per-feature Css flags say.
	 */
	private boolean noCss = false;
	/**
	 * layout and menu default to true, so a tag with no attributes still gets the layout CSS plus
	 * the menu, container and history modules.
	 */
	private boolean layout = true;
	private boolean menu = true;
	private boolean menuCss = true;
	
	private boolean treeView = false;
	private boolean treeViewCss = true;

	private boolean combobox = false;
	
	private boolean tabView = false;
	private boolean tabViewCss = true;
	/**
	 * Only "round", in any case, selects the round tab styles; any other value, including the
	 * default, selects the border styles.
	 */
	private String tabType = "border";
	
	private boolean workBench = false;
	
	private boolean wizard = false;

	private boolean softKeyboard = false;
	private boolean containerCss = true;
	
	private boolean calendar = false;
	private boolean calendarCss = true;

	private boolean animation = false;

	private boolean dragdrop = false;

	private boolean periodicalUpdater = false;
	
	private boolean theme = false;
	
	private boolean panel = false;
	
	private boolean multiLanguage = false;
	
	public int doStartTag() throws JspException {
		final JspWriter out = pageContext.getOut();
		StringBuffer sb = new StringBuffer();
		sb.append(this.getJS("yui/yahoo/yahoo-min.js"));
		
		sb.append(this.getJS("yui/event/event-min.js"));
		
		sb.append(this.getJS("yui/connection/connection-min.js"));
		
		if (layout&&!noCss)
			sb.append(this.getCSS("yui/reset-fonts-grids.css"));
		
		// YUI modules required by the selected features
		boolean yahooDomEvent,element,container,history;
		yahooDomEvent=element=container=history=false;
		// Writes to the field itself, so tabView stays true on this instance after the call.
		if (wizard|workBench)
			tabView = true;
		// These local flags gather shared dependencies, so a module needed by several features is
		// written once; for example, menu plus tabView emits yahoo-dom-event a single time.
		if (dragdrop|animation|theme|calendar){
			yahooDomEvent=true;
		}
		if (tabView){
			yahooDomEvent=true;
			element=true;
		}
		if (menu){
			yahooDomEvent=true;
			container=true;
			history=true;
		}
		if (softKeyboard)
			container=true;
		
		// Shared modules are emitted here, before the feature modules below, and after yahoo,
		// event and connection, which are always written first.
		if (yahooDomEvent)
			sb.append(this.getJS("yui/yahoo-dom-event/yahoo-dom-event.js"));

		if (element)
			sb.append(this.getJS("yui/element/element-beta-min.js"));
		
		

		if (history)
			sb.append(this.getJS("yui/history/history-experimental-min.js"));
		
		if (container){
			sb.append(this.getJS("yui/container/container-min.js"));
			if (containerCss&&!noCss)
				sb.append(this.getCSS("yui/container/assets/container.css"));
		}
		
		if (dragdrop)
			sb.append(this.getJS("yui/dragdrop/dragdrop-min.js"));
		
		if (animation)
			sb.append(this.getJS("yui/animation/animation-min.js"));
		
		if (tabView) {
			sb.append(this.getJS("yui/tabview/tabview-min.js"));
			if (tabViewCss&&!noCss){
				sb.append(this.getCSS("yui/tabview/assets/tabview.css"));
				// equalsIgnoreCase on the literal also handles a null tabType, which falls through
				// to the border styles.
				if ("round".equalsIgnoreCase(tabType)) {
					sb.append(this.getCSS("yui/tabview/assets/round_tabs.css"));
				} else {
					sb.append(this.getCSS("yui/tabview/assets/border_tabs.css"));
				}
			}
		}
		if (treeView){
			sb.append(this.getJS("yui/treeview/treeview-min.js"));
			if (treeViewCss&&!noCss)
				sb.append(this.getCSS("yui/treeview/assets/tree.css"));
		}
		if (menu){
			sb.append(this.getJS("yui/menu/menu-min.js"));
			if (menuCss&&!noCss)
				sb.append(this.getCSS("yui/menu/assets/menu.css"));
		}
		if (calendar){
			sb.append(this.getJS("yui/calendar/calendar.js"));
			if (calendarCss&&!noCss)
				sb.append(this.getCSS("yui/calendar/assets/calendar.css"));
		}
		
		// Project scripts come after all YUI modules; emp.js and connection.js are written on
		// every call.
		sb.append(this.getJS("yui/emp.js"));
		sb.append(this.getJS("yui/connection.js"));
		if (menu){
			sb.append(this.getJS("yui/empmenu.js"));
			sb.append(this.getJS("yui/history.js"));
		}
		if (softKeyboard)
			sb.append(this.getJS("yui/empSoftKeyboard.js"));
		
		if (combobox)
			sb.append(this.getJS("yui/combobox.js"));
		
		if (periodicalUpdater)
			sb.append(this.getJS("yui/periodicalUpdater.js"));

		if (theme)
			sb.append(this.getJS("yui/theme.js"));
		if (wizard){
			sb.append(this.getJS("yui/wizzard.js"));
		}
	
		if (workBench){
			sb.append(this.getJS("yui/empWorkBench.js"));
		}
		
		if (panel)
			sb.append(this.getJS("yui/empPanel.js"));
		
		// Calendar pulls in both the YUI calendar module above and this project script, which
		// loads after emp.js.
		if (calendar){
			sb.append(this.getJS("yui/empCalendar.js"));
		}
		
		if (multiLanguage){
			sb.append(this.getJS("yui/multiLanguage.js"));
		}

		try {
			out.write(sb.toString());
		} catch (IOException e) {
			 // A write failure is logged and not rethrown, so page processing goes on without
			 // these includes.
			 EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0, "EMPYuiInclude: Output HTML via JSP Writer error!", e);
		}
        return SKIP_BODY;
    }
	
	/**
	 * Returns one script element and logs the resolved path at debug level; getCSS below does the
	 * same for a stylesheet link.
	 */
	public String getJS(String filename){
		String script_path = this.getFileURL(scriptPath + filename);
		EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.DEBUG, 0, "EMPYuiInclude: Add JavaScript to page: " + script_path);
		return "<script type=\"text/javascript\" language=\"JavaScript\" src=\"" + script_path + "\"> </script>\n";
	}
	
	public String getCSS(String filename){
		String css_path = this.getFileURL(scriptPath + filename);
		EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.DEBUG, 0, "EMPYuiInclude: Add CSS to page: " + css_path );
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + css_path  + "\">\n";
	}

	public int doEndTag() throws JspException {
        return SKIP_BODY;
    }

	
	
	
	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	
	public void setAnimation(boolean animation) {
		this.animation = animation;
	}

	
	public void setCombobox(boolean combobox) {
		this.combobox = combobox;
	}

	
	public void setDragdrop(boolean dragdrop) {
		this.dragdrop = dragdrop;
	}

	
	public void setLayout(boolean layout) {
		this.layout = layout;
	}

	
	public void setMenu(boolean menu) {
		this.menu = menu;
	}

	
	public void setSoftKeyboard(boolean softKeyboard) {
		this.softKeyboard = softKeyboard;
	}

	
	public void setTabView(boolean tabView) {
		this.tabView = tabView;
	}

	
	public void setTreeView(boolean treeview) {
		this.treeView = treeview;
	}

	
	public void setPeriodicalUpdater(boolean periodicalUpdater) {
		this.periodicalUpdater = periodicalUpdater;
	}

	
	public void setTabType(String tabType) {
		this.tabType = tabType;
	}

	
	public void setTheme(boolean theme) {
		this.theme = theme;
	}

	
	public void setWizard(boolean wizard) {
		this.wizard = wizard;
	}

	
	public void setWorkBench(boolean workBench) {
		this.workBench = workBench;
	}

	
	public void setPanel(boolean panel) {
		this.panel = panel;
	}

	
	public void setMultiLanguage(boolean multiLanguage) {
		this.multiLanguage = multiLanguage;
	}
	
	
	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	
	public void setCalendarCss(boolean calendarCss) {
		this.calendarCss = calendarCss;
	}


	
	public void setContainerCss(boolean containerCss) {
		this.containerCss = containerCss;
	}

	
	public void setMenuCss(boolean menuCss) {
		this.menuCss = menuCss;
	}

	
	public void setTabViewCss(boolean tabViewCss) {
		this.tabViewCss = tabViewCss;
	}

	
	public void setTreeViewCss(boolean treeViewCss) {
		this.treeViewCss = treeViewCss;
	}
	
	
	public void setNoCss(boolean noCss) {
		this.noCss = noCss;
	}

	
}
