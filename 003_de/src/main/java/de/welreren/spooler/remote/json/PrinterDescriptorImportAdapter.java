/*
 * Replaces the id-based redirection with a callback that receives each printer's
 * "redirectionName", so resolving the name is left to the caller.
 */
package de.welreren.spooler.remote.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.welreren.spooler.printer.PrinterDescriptor;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

public class PrinterDescriptorImportAdapter
	extends PrinterDescriptorAdapter
{
	final BiConsumer<PrinterDescriptor,String> onRedirectedPrinter;

	public PrinterDescriptorImportAdapter(@Nonnull
		BiConsumer<PrinterDescriptor,String> aOnRedirectedPrinter)
	{
		onRedirectedPrinter = aOnRedirectedPrinter;
	}

	@Override
	protected void deserializeRedirection(@Nonnull JsonObject aJson,
		@Nonnull PrinterDescriptor aPrinterDescriptor)
	{
		// Without the key the callback is not called; with it, the callback gets the fully
		// populated descriptor and the name.
		JsonElement json = aJson.get("redirectionName");
		if (json != null)
			onRedirectedPrinter.accept(aPrinterDescriptor, json.getAsString());
	}
}
