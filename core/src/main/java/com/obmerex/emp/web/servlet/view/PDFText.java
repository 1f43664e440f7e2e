package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.web.jsptags.EMPJSPBean;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * A paragraph of the PDF: the label ("@id" is a resource) followed by the value of the data
 * field dataName, if set.
 */
public class PDFText implements PDFContentCreater {

	private String label;

	private String dataName;

	public HashMap getContent(Context context, HttpServletRequest request) throws Exception {
		StringBuilder text = new StringBuilder();
		if (label != null)
			text.append(new EMPJSPBean(request, null).getResourceValue(label));
		if (dataName != null) {
			Object value = context.getDataValue(dataName);
			if (value != null)
				text.append(value);
		}
		HashMap content = new HashMap();
		content.put("type", "text");
		content.put("text", text.toString());
		return content;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
}
