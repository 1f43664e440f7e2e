/*
 * Builds a JFreeChart time-series chart from the rows of an indexed collection. In each row,
 * categoryFieldName holds a Date, and each entry of fields holds a numeric string for the series
 * named at the same index in names. setSeriesFields and setSeriesNames fill those arrays, so both
 * must be called before createChart. When there are fewer than serialSize rows, a padding series
 * named " " stretches the time axis to serialSize times timeInterval after the first row. The
 * range axis runs from lowRange to 110% of the largest value unless auto range applies.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class TimeChartView extends ChartView {
	private String categoryFieldName;

	private String seriesFields;

	private String seriesNames;
	/**
	 * These arrays are parsed from the semicolon lists, and index k pairs a field with its series
	 * name. The loops run over names.length, so fields needs at least as many entries.
	 */
	private Object[] fields;
	private Object[] names;

	/**
	 * With the defaults of 50 points every 2000 ms, the axis spans 100000 ms.
	 */
	int serialSize = 50;

	int timeInterval = 2000;

	private boolean autoRange = false;

	/**
	 * The lower bound of the fixed range axis, also used as the value of the padding point.
	 */
	private int lowRange = 0;

	/*
	 * （非 Javadoc）
	 * 
	 * @see com.obmerex.emp.web.servlet.view.ChartView#createChart(com.obmerex.emp.core.Context,
	 *      java.lang.String)
	 */
	public JFreeChart createChart(Context ctx, String chartType)
			throws Exception {
		// chartType is not consulted here: createBarChart delegates straight to createTimeChart.
		return createBarChart(ctx, chartType);

	}

	private JFreeChart createTimeChart(Context ctx)
			throws Exception {
		String iCollName = this.getICollName();
		JFreeChart chart = null;
		IndexedCollection iColl = (IndexedCollection) ctx
				.getDataElement(iCollName);
		TimeSeries tms[] = new TimeSeries[names.length];
		TimeSeriesCollection xydataset = new TimeSeriesCollection();
		for (int i = 0; i < names.length; i++) {
			tms[i] = new TimeSeries((String) names[i], Millisecond.class);
			xydataset.addSeries(tms[i]);
		}
		// maxV starts at 0, so data that is entirely negative leaves it at 0.
		Number maxV = new Double(0);
		for (int i = 0; i < iColl.size(); i++) {
			KeyedCollection kcoll = (KeyedCollection) iColl.getElementAt(i);
			// The category must already be a Date object. Because addOrUpdate is used, two rows
			// with the same millisecond keep the later value.
			Date ct = (Date) kcoll
					.getDataValue(categoryFieldName);
			for (int k = 0; k < names.length; k++) {
				Number value = Double.valueOf((String) kcoll
						.getDataValue((String) fields[k]));
				if (maxV.doubleValue() < value.doubleValue()) {
					maxV = value;
				}
				tms[k].addOrUpdate(new Millisecond(ct), value);

			}

		}
		// 数据点不足serialSize时，追加一个点把时间轴撑满
		if (iColl.size() > 0 && iColl.size() < serialSize) {
			TimeSeries tm1 = new TimeSeries(" ", Millisecond.class);

			long beg = ((Date) ((KeyedCollection) iColl.getElementAt(0))
					.getDataValue(categoryFieldName)).getTime();
			// For example, a first row at time t with the defaults puts the padding point at
			// t+100000 ms with value lowRange. If serialSize is 0 or less, no padding is added.
			long end = beg + this.timeInterval * this.serialSize;
			tm1.addOrUpdate(new Millisecond(new Date(end)), lowRange);
			xydataset.addSeries(tm1);
		}

		String imageTitle = this.getResourceValue(this.getImageTitle());
		chart = ChartFactory.createTimeSeriesChart(imageTitle, this
				.getResourceValue(this.getImageDomain()), // domain axis label
				this.getResourceValue(this.getImageRange()), // range axis label
				xydataset, // data
				true, // include legend
				true, false);
		XYPlot plot = (XYPlot) chart.getPlot();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Auto range is used when requested, or when 1.1 times the maximum would not exceed
		// lowRange. For example, lowRange 0 with all values 0 switches to auto. With lowRange 0
		// and a maximum of 24, the fixed range is 0 to 26.4.
		rangeAxis.setAutoRange(autoRange || maxV.doubleValue() * 1.1 <= lowRange);
		if (!rangeAxis.isAutoRange()) {
			rangeAxis.setRange(lowRange, maxV
					.doubleValue() * 1.1);
		}

		return chart;
	}

	private JFreeChart createBarChart(Context ctx, String chartType)
			throws Exception {
		return createTimeChart(ctx);
	}

	/**
	 * @return 返回 categoryFieldName。
	 */
	public String getCategoryFieldName() {
		return categoryFieldName;
	}

	/**
	 * @param categoryFieldName
	 *            要设置的 categoryFieldName。
	 */
	public void setCategoryFieldName(String categoryFieldName) {
		this.categoryFieldName = categoryFieldName;
	}

	/**
	 * @return 返回 seriesFields。
	 */
	public String getSeriesFields() {
		return seriesFields;
	}

	/**
	 * @param seriesFields
	 *            要设置的 seriesFields。
	 */
	public void setSeriesFields(String seriesFields) {
		this.seriesFields = seriesFields;
		// Empty tokens are dropped, so "a;;b;" yields [a, b]. setSeriesNames splits its list in
		// the same way.
		StringTokenizer tokenizer = new StringTokenizer(seriesFields, ";");
		List tks = new ArrayList();
		while (tokenizer.hasMoreTokens()) {
			String seriesField = tokenizer.nextToken();
			tks.add(seriesField);
		}
		fields = tks.toArray();
	}

	/**
	 * @return 返回 seriesNames。
	 */
	public String getSeriesNames() {
		return seriesNames;
	}

	/**
	 * @param seriesNames
	 *            要设置的 seriesNames。
	 */
	public void setSeriesNames(String seriesNames) {
		this.seriesNames = seriesNames;
		StringTokenizer tokenizer = new StringTokenizer(seriesNames, ";");
		List sns = new ArrayList();
		while (tokenizer.hasMoreTokens()) {
			String name = tokenizer.nextToken();
			sns.add(name);
		}
		names = sns.toArray();
	}

	/**
	 * @return 返回 serialSize。
	 */
	public int getSerialSize() {
		return serialSize;
	}

	/**
	 * @param serialSize
	 *            要设置的 serialSize。
	 */
	public void setSerialSize(int serialSize) {
		this.serialSize = serialSize;
	}

	/**
	 * @return 返回 timeInterval。
	 */
	public int getTimeInterval() {
		return timeInterval;
	}

	/**
	 * @param timeInterval
	 *            要设置的 timeInterval。
	 */
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	/**
	 * @return 返回 autoRange。
	 */
	public boolean isAutoRange() {
		return autoRange;
	}

	/**
	 * @param autoRange
	 *            要设置的 autoRange。
	 */
	public void setAutoRange(boolean autoRange) {
		this.autoRange = autoRange;
	}

	/**
	 * @return 返回 lowRange。
	 */
	public int getLowRange() {
		return lowRange;
	}

	/**
	 * @param lowRange
	 *            要设置的 lowRange。
	 */
	public void setLowRange(int lowRange) {
		this.lowRange = lowRange;
	}
}
