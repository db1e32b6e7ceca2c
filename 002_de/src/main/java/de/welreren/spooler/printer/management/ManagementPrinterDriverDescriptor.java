/*
 * Describes a management printer driver whose bean info declares no properties at all, so there
 * are no settings to edit; the class only supplies its own resource path through
 * getResourceBaseName.
 */
package de.welreren.spooler.printer.management;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class ManagementPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

	private static final long serialVersionUID = 0;

	@Override
	public SimpleBeanInfo getBeanInfo() {
		return new ManagementBeanInfo();
	}

	@Override
	protected String getResourceBaseName() throws UnsupportedOperationException {
		return "de/welreren/spooler/printer/management/management-printer-driver";
	}

	private class ManagementBeanInfo extends SimpleBeanInfo implements Serializable {

		private static final long serialVersionUID = 0;

		@Override
		public PropertyDescriptor[] getPropertyDescriptors() {
			// An empty array rather than null, the SimpleBeanInfo default, makes the Introspector
			// report no properties instead of finding them by reflection.
			return new PropertyDescriptor[0];
		}
	}

}
