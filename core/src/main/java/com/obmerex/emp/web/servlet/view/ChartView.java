/*
 * Renders a chart built by a subclass as a JPEG response. render takes the context from the model,
 * preferring the operation context, and passes it with the configured chart type to createChart.
 * The image size comes from the width and height fields. While render runs, the request is kept in
 * a ThreadLocal, so getResourceValue called from createChart can resolve labels against it.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPJSPBean;

import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public abstract class ChartView extends AbstractView {

	/** the request being rendered, for the resource lookup of labels */
	private static final ThreadLocal currentRequest = new ThreadLocal();

	private String iCollName;
	private String chartType;

	private String imageTitle;
	private String imageDomain; //category name
	private String imageRange; //value name

	/**
	 * The default image is 400 by 300 pixels; the setters change it and there are no getters.
	 */
	private int imageWidth = 400;
	private int imageHeight = 300;

	public void render(Map model, HttpServletRequest request, HttpServletResponse response, String encoding) {
		// The request is stored before createChart runs, so label lookups during chart building
		// can see it.
		currentRequest.set(request);
		try {
			Context context = (Context) model.get(EMPConstance.ATTR_OPCONTEXT);
			// If neither context attribute is in the model, createChart receives null.
			if (context == null)
				context = (Context) model.get(EMPConstance.ATTR_CONTEXT);

			JFreeChart chart = createChart(context, chartType);

			response.setContentType("image/jpeg");
			OutputStream stream = response.getOutputStream();
			// A quality of 1f asks for the highest JPEG quality; no rendering info is collected.
			ChartUtilities.writeChartAsJPEG(stream, 1f, chart, imageWidth, imageHeight, null);
			stream.flush();
		} catch (Exception e) {
			// Failures are logged and not rethrown, so the caller never sees them and the response
			// may be partly written.
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to generate the chart for:" + getName(), e);
		} finally {
			// Removing the value in finally keeps a reused thread from holding on to this request.
			currentRequest.remove();
		}
	}

	/**
	 * Subclasses build the chart from the context; chartType is passed through as configured.
	 */
	public abstract JFreeChart createChart(Context ctx, String chartType) throws Exception;

	/**
	 * Resolves an "@id" label through the resources and locale of the request being rendered;
	 * outside render the label is returned as it is.
	 */
	public String getResourceValue(String resId) {
		HttpServletRequest request = (HttpServletRequest) currentRequest.get();
		// Outside render no request is stored, so the label comes back unchanged.
		if (request == null || resId == null)
			return resId;
		// Each lookup builds a new bean over the current request.
		return new EMPJSPBean(request, null).getResourceValue(resId);
	}

	public String getICollName() {
		return iCollName;
	}

	public void setICollName(String collName) {
		iCollName = collName;
	}

	public String getImageDomain() {
		return imageDomain;
	}

	public void setImageDomain(String imageDomain) {
		this.imageDomain = imageDomain;
	}

	public String getImageRange() {
		return imageRange;
	}

	public void setImageRange(String imageRange) {
		this.imageRange = imageRange;
	}

	public String getImageTitle() {
		return imageTitle;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
}
