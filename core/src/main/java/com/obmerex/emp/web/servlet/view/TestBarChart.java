/*
 * Stand-alone Swing demo of TimeChartView. The main method puts an indexed collection of 20 memory
 * rows, two seconds apart, into a fresh context. It then configures the view and shows the
 * resulting chart in a centred window.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.awt.Dimension;
import java.util.Date;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

public class TestBarChart extends ApplicationFrame {

	/* (non-Javadoc)
	 * @see org.jfree.ui.ApplicationFrame#ApplicationFrame(java.lang.String)
	 */
	public TestBarChart(String title) {
		super(title);
	}
	public static void main(String[] args){
		try{
			Context context = new Context();
			KeyedCollection kColl = new KeyedCollection("ttt");
			IndexedCollection iColl = new IndexedCollection("iMemInfos");
			kColl.addDataElement(iColl);
			KeyedCollection ikColl = new KeyedCollection("memInfo");
			ikColl.addDataElement(new DataField("freeMemory"));
			ikColl.addDataElement(new DataField("totalMemory"));
			ikColl.addDataElement(new DataField("tranTime"));
			// This row serves as the template that is cloned for every entry added below.
			iColl.setDataElement(ikColl);
			context.setDataElement(kColl);
			long curTime=System.currentTimeMillis();
			for(int i=0;i<20;i++){
				KeyedCollection kc = (KeyedCollection)iColl.getDataElement().clone();
				iColl.add(kc);
				// Series values are stored as strings and tranTime as a Date, because
				// TimeChartView parses the former with Double.valueOf and casts the latter to
				// Date.
				kc.setDataValue("freeMemory", String.valueOf(5+i));
				kc.setDataValue("totalMemory", "6");	
				kc.setDataValue("tranTime", new Date(curTime));
				// The 2000 ms step matches the default timeInterval. With 20 rows, below
				// serialSize 50, the chart adds a padding point 100000 ms after the first row.
				curTime+=2000;
			}
			
			TimeChartView barChart = new TimeChartView();
			barChart.setICollName("iMemInfos");
			barChart.setImageWidth(800);
			barChart.setChartType("LineChart");
			// The trailing semicolon produces no empty token, so there are two fields and two
			// names, paired by position.
			barChart.setSeriesFields("freeMemory;totalMemory;");
			
			barChart.setSeriesNames("freeMemory;totalMemory;");
			barChart.setCategoryFieldName("tranTime");
			// TimeChartView ignores the chartType argument and always builds a time-series chart.
			JFreeChart chart = barChart.createChart(context, "TimeChart");
			ChartPanel chartPanel = new ChartPanel(chart);
			chartPanel.setPreferredSize(new java.awt.Dimension(500, 270));
			// Zooming is enabled along the time axis only.
			chartPanel
					.setMouseZoomable(true, false);
			TestBarChart bc = new TestBarChart("Test ");
			bc.setContentPane(chartPanel);
			bc.pack();
			RefineryUtilities.centerFrameOnScreen(bc);
			bc.setVisible(true);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
