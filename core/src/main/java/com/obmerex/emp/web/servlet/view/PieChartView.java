/*
 * Builds a JFreeChart pie chart from the rows of an indexed collection in the context. In each
 * row, keyFieldName gives the slice label and valueFieldName gives a numeric string. Values for
 * the same key are summed into one slice. chartType chooses a flat or a 3D pie, and labelFormat
 * shapes every slice label.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.text.DecimalFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartView extends ChartView {
	private String valueFieldName;

	private String keyFieldName;
	
	/**
	 * Label pattern for StandardPieSectionLabelGenerator: {0} is the key, {1} the value formatted
	 * as 0.00, and {2} the share formatted as 0.00%. With the default, a slice A holding 7 is
	 * labelled "A = 7.00".
	 */
	private String labelFormat="{0} = {1}";

	/*
	 * （非 Javadoc）
	 * 
	 * @see com.obmerex.emp.web.servlet.view.ChartView#createChart(com.obmerex.emp.core.Context,
	 *      java.lang.String)
	 */
	public JFreeChart createChart(Context ctx, String chartType)
			throws Exception {

		return createPieChart(ctx, chartType);

	}

	private JFreeChart createPieChart(Context ctx, String chartType)
			throws Exception {
		JFreeChart chart = null;
		String iCollName = this.getICollName();
		// The collection is looked up by getICollName, and each element must be a KeyedCollection.
		IndexedCollection iColl = (IndexedCollection) ctx
				.getDataElement(iCollName);

		String key;
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i = 0; i < iColl.size(); i++) {
			KeyedCollection kcoll = (KeyedCollection) iColl.getElementAt(i);
			// The value is parsed from a String; a non-numeric entry throws NumberFormatException
			// to the caller of createChart.
			double value = Double.parseDouble((String) kcoll.getDataValue(valueFieldName));
			key = (String) kcoll.getDataValue(keyFieldName);
			Number currentValue=null;
			try {
				// A key that is not yet present, whether reported as null or by an exception,
				// starts a new slice. Rows (A,2), (B,3), (A,5) therefore end as A=7 and B=3.
				currentValue = dataset.getValue(key);
			} catch (Exception ex) {
			}
			// 相同key的值累加
			if (currentValue == null)
				dataset.setValue(key, value);
			else
				dataset.setValue(key, currentValue.doubleValue() + value);

		}

		String imageTitle = this.getResourceValue(this.getImageTitle());
		// The match ignores case, so "piechart" or "PIECHART3D" select the same charts.
		if (chartType.equalsIgnoreCase("PieChart")) {
			chart = ChartFactory.createPieChart(imageTitle, // chart
					// title
					dataset, // data
					true, // include legend
					false, false);
		} else {
			if (chartType.equalsIgnoreCase("PieChart3D"))
				chart = ChartFactory.createPieChart3D(imageTitle, // chart
						// title
						dataset, // data
						true, // include legend
						false, false);
		}
		PiePlot plot = (PiePlot) chart.getPlot();
		// The value and percent formats are fixed here. Only the pattern string can be configured.
		StandardPieSectionLabelGenerator labelGenerator = new StandardPieSectionLabelGenerator(
				labelFormat, new DecimalFormat("0.00"),
				new DecimalFormat("0.00%"));
		plot.setLabelGenerator(labelGenerator);
		return chart;

	}

	/**
	 * @return 返回 keyFieldName。
	 */
	public String getKeyFieldName() {
		return keyFieldName;
	}

	/**
	 * @param keyFieldName
	 *            要设置的 keyFieldName。
	 */
	public void setKeyFieldName(String keyFieldName) {
		this.keyFieldName = keyFieldName;
	}

	/**
	 * @return 返回 valueFieldName。
	 */
	public String getValueFieldName() {
		return valueFieldName;
	}

	/**
	 * @param valueFieldName
	 *            要设置的 valueFieldName。
	 */
	public void setValueFieldName(String valueFieldName) {
		this.valueFieldName = valueFieldName;
	}

	/**
	 * @return 返回 labelFormat。
	 */
	public String getLabelFormat() {
		return labelFormat;
	}

	/**
	 * @param labelFormat 要设置的 labelFormat。
	 */
	public void setLabelFormat(String labelFormat) {
		this.labelFormat = labelFormat;
	}
}
