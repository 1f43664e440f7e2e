/*
 * Builds a chart from a list of rows in the context: each row gives one category, and each
 * configured series field of that row gives one value. The series fields and their display names
 * come as ';'-separated strings. Their setters split them into the fields and names arrays, which
 * createBarChart pairs by index. The chart type string then picks one of five vertical category
 * charts with legend and tooltips.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChartView extends ChartView {

	private String  categoryFieldName;
	private String  seriesFields;
	private String  seriesNames;
	/**
	 * Filled only by setSeriesFields; it needs at least as many entries as names, because the loop
	 * below runs over names.
	 */
	private Object[]  fields; //the fields we want to display in the series
	/**
	 * Filled only by setSeriesNames; its length sets how many values each row adds.
	 */
	private Object[]  names; //the series names for those fields

	public JFreeChart createChart(Context ctx,String chartType) throws Exception{

		return createBarChart(ctx,chartType);
	}

	private JFreeChart createBarChart(Context ctx,String chartType) throws Exception {

		String iCollName = getICollName();

		JFreeChart chart = null;
		//get the reported data
		IndexedCollection iColl = (IndexedCollection) ctx.getDataElement(iCollName);
		//create a DefaultCategoryDataset
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();

		for(int i=0; i<iColl.size();i++){
			KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);

			// The category value is cast to String, so that field must hold text.
			String category =  (String) kcoll.getDataValue(categoryFieldName);

			for(int k=0; k<names.length;k++){
				// Each series field must hold decimal text, or Double.valueOf throws. For example,
				// with seriesFields "amt;cnt" and seriesNames "Amount;Count", a row with category
				// "Jan" and amt "12.5" adds 12.5 to series "Amount" at "Jan".
				Number value = Double.valueOf((String)kcoll.getDataValue((String)fields[k]));

				String series = (String) names[k];

				dataset.addValue(value , series, category);
			}

		}

		// The title and both axis labels go through getResourceValue before the chart is built.
		String imageTitle = getResourceValue(getImageTitle());
		String imageDomain = getResourceValue(getImageDomain());
		String imageRange = getResourceValue(getImageRange());
		// Types are matched ignoring case; any other type leaves chart null, and null is returned.
		if (chartType.equalsIgnoreCase("BarChart")) {
			chart = ChartFactory.createBarChart(imageTitle,
					imageDomain, imageRange, dataset,
					PlotOrientation.VERTICAL, true, true, false);
		}
		else if (chartType.equalsIgnoreCase("BarChart3D")) {
			chart = ChartFactory.createBarChart3D(imageTitle,
					imageDomain, imageRange, dataset,
					PlotOrientation.VERTICAL, true, true, false);
		}
		else if (chartType.equalsIgnoreCase("LineChart")) {
			chart = ChartFactory.createLineChart(imageTitle,
					imageDomain, imageRange, dataset,
					PlotOrientation.VERTICAL, true, true, false);
		}
		else if (chartType.equalsIgnoreCase("StackedBarChart")) {
			chart = ChartFactory.createStackedBarChart(imageTitle,
					imageDomain, imageRange, dataset,
					PlotOrientation.VERTICAL, true, true, false);
		}
		else if (chartType.equalsIgnoreCase("StackedBarChart3D")) {
			chart = ChartFactory.createStackedBarChart3D(imageTitle,
					imageDomain, imageRange, dataset,
					PlotOrientation.VERTICAL, true, true, false);
		}
		return chart;
	}

	public String getCategoryFieldName() {
		return categoryFieldName;
	}

	public void setCategoryFieldName(String categoryFieldName) {
		this.categoryFieldName = categoryFieldName;
	}

	public String getSeriesFields() {
		return seriesFields;
	}

	public void setSeriesFields(String seriesFields) {
		this.seriesFields = seriesFields;
		//tokenizer the seriesFields;
		StringTokenizer tokenizer = new StringTokenizer(seriesFields,";");

		// StringTokenizer skips empty tokens, so "a;;b" gives two fields.
		List tks = new ArrayList();
		while(tokenizer.hasMoreTokens()){
			String seriesField = tokenizer.nextToken();
			tks.add(seriesField);
		}
		fields = tks.toArray();
	}

	public String getSeriesNames() {
		return seriesNames;
	}

	public void setSeriesNames(String seriesNames) {
		this.seriesNames = seriesNames;
		//tokenizer the seriesNames;
		StringTokenizer tokenizer = new StringTokenizer(seriesNames,";");

		// Split the same way as setSeriesFields, so the nth name labels the nth field.
		List sns = new ArrayList();
		while(tokenizer.hasMoreTokens()){
			String name = tokenizer.nextToken();
			sns.add(name);
		}
		names = sns.toArray();
	}
}
