/*
 * Builds a pie chart from a context collection, with one slice per row. Each slice takes its label
 * from keyFieldName and its size from valueFieldName, and ChartView.render calls createChart with
 * the configured type.
 */
package com.obmerex.emp.web.portlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartView extends ChartView {

	private String  valueFieldName;
	private String  keyFieldName;

	public JFreeChart createChart(Context ctx,String chartType) throws Exception{

		return createPieChart(ctx,chartType);
	}

	private JFreeChart createPieChart(Context ctx,String chartType) throws Exception {

		JFreeChart chart = null;
		String iCollName = getICollName();
		//get the report data
		IndexedCollection iColl = (IndexedCollection) ctx.getDataElement(iCollName);
		//create a DefaultPieDataset
		DefaultPieDataset dataset = new DefaultPieDataset();

		for(int i=0; i<iColl.size();i++){
			KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
			// The value string is parsed with Double.valueOf, so each row must hold a numeric
			// string in the value field.
			Number value = Double.valueOf((String)kcoll.getDataValue(valueFieldName));
			String key = (String)  kcoll.getDataValue(keyFieldName);

			// setValue replaces an existing key, so rows with keys A=1 and then A=3 give a single
			// slice of 3.
			dataset.setValue(key,value);
		}

		// Only PieChart and PieChart3D match, regardless of case, and any other type returns null.
		// Both kinds show a legend without tooltips or URLs.
		if (chartType.equalsIgnoreCase("PieChart")) {
			chart = ChartFactory.createPieChart(getImageTitle(), dataset, true,
				false, false);
		}
		else if (chartType.equalsIgnoreCase("PieChart3D")) {
			chart = ChartFactory.createPieChart3D(getImageTitle(), dataset, true,
				false, false);
		}
		return chart;
	}

	public String getKeyFieldName() {
		return keyFieldName;
	}

	public void setKeyFieldName(String keyFieldName) {
		this.keyFieldName = keyFieldName;
	}

	public String getValueFieldName() {
		return valueFieldName;
	}

	public void setValueFieldName(String valueFieldName) {
		this.valueFieldName = valueFieldName;
	}

}
