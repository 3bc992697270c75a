package com.belsanex.framework.chart;

/**
 * A plain graph with a column count and no layout of its own.
 */
public class GridLayout extends ChartGraph {
	
	public int columns;
}
