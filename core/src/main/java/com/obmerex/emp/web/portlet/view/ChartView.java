/*
 * Renders a chart view by streaming a JPEG image into the portlet response. render takes the
 * request's Context from the model and asks the subclass's createChart for a JFreeChart built for
 * the configured chartType. It then writes the chart at imageWidth by imageHeight pixels.
 * Subclasses read the collection name and the title, domain and range labels through the getters
 * here.
 */
package com.obmerex.emp.web.portlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public abstract class ChartView extends AbstractView{

	private String jspRootPath;
	private String iCollName;
	private String chartType;

	private String imageTitle;
    private String imageDomain;  //category name
    private String imageRange;   //value name

    private String errorCode = null;
 	/**
 	 * The image is 400 by 300 pixels unless the setters change it.
 	 */
 	private int imageWidth = 400;
	private int imageHeight = 300;


	public String getJspRootPath() {
		return jspRootPath;
	}

	public void setJspRootPath(String jspRootPath) {
		this.jspRootPath = jspRootPath;
	}

    public void render(Map model, PortletContext pContext, RenderRequest request, RenderResponse response){
    	try
        {
    		JFreeChart chart = null;

    		// The operation context takes priority, and the general context is used only when the
    		// model holds no operation context.
    		Context context = (Context) model.get(EMPConstance.ATTR_OPCONTEXT);
    		if (context == null)
    			context = (Context) model.get(EMPConstance.ATTR_CONTEXT);

    		chart = createChart(context,chartType);

    		Enumeration types = request.getResponseContentTypes();
        	while(types.hasMoreElements()){
        		System.out.println(types.nextElement());
        	}

        	// The content type is the one the portal prefers for this request, not a fixed image
        	// type.
        	response.setContentType(request.getResponseContentType());
        	OutputStream  stream = response.getPortletOutputStream();

        	//write the chart image to the stream
			ChartUtilities.writeChartAsJPEG(stream, 1f, chart,
					imageWidth, imageHeight, null);

        }
        catch(Exception e)
        {
            // Any failure, from the data lookup to writing the image, is logged here and not
            // rethrown, so the response may be left empty or partly written.
            EMPLog.log(EMPConstance.EMP_MVC,EMPLog.ERROR,0,"Failed to generate the chart for:"+getName(),e);
        }
    }

    /**
     * Receives the Context resolved by render and the configured chart type, and returns the chart
     * to stream.
     */
    public abstract JFreeChart createChart(Context ctx,String chartType) throws Exception;

	public String getICollName()
	{
		return iCollName;
	}

	public void setICollName(String collName)
	{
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
