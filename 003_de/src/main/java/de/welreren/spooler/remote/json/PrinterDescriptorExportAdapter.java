/*
 * Writes a printer's redirection target by name rather than by id, taking the names from the
 * collection of exported printers.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonObject;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class PrinterDescriptorExportAdapter
	extends PrinterDescriptorAdapter
{
	final Map<Long, String> idToName;

	/**
	 * Each printer needs a locator and a non-null name, and ids must be unique, because
	 * Collectors.toMap throws on a duplicate key or a null value.
	 */
	public PrinterDescriptorExportAdapter(@Nonnull Collection<PrinterDescriptor> aPrinters)
	{
		idToName =
			Collections.unmodifiableMap(aPrinters.stream().collect(Collectors.toMap(
				p -> p.getPrinterLocator().getPrinterID(),
				PrinterDescriptor::getName)));
	}

	@Override
	protected void serializeRedirection(@Nonnull PrinterLocator aRedirectionLocator,
		@Nonnull JsonObject aJson)
	{
		// An id that is not among the exported printers is written as an empty name.
		aJson.addProperty("redirectionName",
			idToName.getOrDefault(aRedirectionLocator.getPrinterID(), ""));
	}
}
