/*
 * Holds one job-table column's settings and turns them into or back from a six-string array, with
 * the size and the sort flag written as text.
 */
package de.welreren.spooler.remote.job;

import org.apache.log4j.Logger;

/**
 * model-class for serving column-definition from a webapp-client view that is a TableModel in need to persist some information about a particular column that it has
 * technically customized itself whilst runtime
 */
public class JobsTableColumnDescriptor {
	private static final Logger log = Logger.getLogger( "spooler.remote.job-table-column-descriptor");
	private final String name;
	private final String pattern;
	private final String defaultValue;
	private final double size;
	private final String sortPattern;
	private final boolean sortAsString;
	
	public JobsTableColumnDescriptor(String aName, String aPattern, String aDefaultValue, double aSize, String aSortPattern, boolean aSortAsString)
	{
		name = aName;
		pattern = aPattern;
		defaultValue = aDefaultValue;
		size = aSize;
		sortPattern = aSortPattern;
		sortAsString = aSortAsString;
	}
	public String getName()
	{
		return name;
	}
	public String getPattern()
	{
		return pattern;
	}
	public String getDefaultValue()
	{
		return defaultValue;
	}
	public double getSize()
	{
		return size;
	}
	public String getSortPattern()
	{
		return sortPattern;
	}
	public boolean isSortAsString()
	{
		return sortAsString;
	}
	/**
	 * The field order here must match the indexes read by createWithStringsArray; a size of 20 is
	 * written as "20.0".
	 */
	public String[] toStringsArray()
	{
		return new String[] {
			getName(), 
			getPattern(), 
			getDefaultValue(), 
			String.valueOf(getSize()),
			getSortPattern(),
			String.valueOf(sortAsString)
		};
	}
	/**
	 * Any length other than 6 throws; a size that cannot be parsed becomes 20 and is logged, and
	 * the sort flag is true only for "true" in any case, so "TRUE" gives true and "yes" gives
	 * false.
	 */
	public static JobsTableColumnDescriptor createWithStringsArray(String[] aColumn)
	{
		if (aColumn.length != 6)
			throw new IllegalArgumentException("column should contain exactly 6 fields");
		double size = 20;
		try {
			size = Double.parseDouble(aColumn[3]);
		} catch (Throwable t) {
			log.warn("can't parse column's size '"+aColumn[3]+" ' => will use default["+size+"]");
		}
		boolean sortAsString = "true".equalsIgnoreCase(aColumn[5]);
		return new JobsTableColumnDescriptor(aColumn[0], aColumn[1], aColumn[2], size, aColumn[4], sortAsString);
	}
}
