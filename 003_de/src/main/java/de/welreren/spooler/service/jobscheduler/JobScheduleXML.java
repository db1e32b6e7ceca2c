/*
 * Converts schedule lists to and from XML. The format is a jobSchedules root with one jobSchedule
 * element per schedule, carrying name and active attributes and firstRun, period (with a unit
 * attribute) and mappings children. read walks the root's children and builds each schedule
 * through fromElementNode. write assembles elements with getElementNode and serializes the
 * document. Both directions use the same date formatter, built from SpoolJob.DATE_FORMAT's
 * pattern, so a written file reads back.
 */
package de.welreren.spooler.service.jobscheduler;

import com.lh.spooler.SpoolJob;
import com.lh.util.XmlDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JobScheduleXML {

	private static final Logger log = Logger.getLogger("spooler.service.jobscheduler.xml-helper");

	private static final String TAG_JOB_SCHEDULES = "jobSchedules";
	private static final String TAG_JOB_SCHEDULE = "jobSchedule";
	private static final String TAG_FIRST_RUN = "firstRun";
	private static final String TAG_PERIOD = "period";
	private static final String TAG_MAPPINGS = "mappings";
	private static final String TAG_MAPPING = "mapping";
	private static final String TAG_ATTR_NAME = "name";
	private static final String TAG_VALUE = "value";
	private static final String ATTR_IS_ACTIVE = "active";
	private static final String ATTR_UNIT = "unit";

	/**
	 * Built lazily on first use and then shared by read and write.
	 */
	private static DateTimeFormatter formatter;

	@Nonnull
	private static DateTimeFormatter getFormatter() {
		if (formatter == null) {
			formatter = DateTimeFormatter.ofPattern(SpoolJob.DATE_FORMAT.toPattern());
		}
		return formatter;
	}

	@Nonnull
	public static List<JobSchedule> read(@Nonnull final InputStream aInputStream) throws Exception {
		// The normalize call merges adjacent text nodes, so getFirstChild on a leaf element below
		// sees its whole text.
		final Document doc = new XmlDocument(aInputStream);

		// do some normalization work
		doc.getDocumentElement().normalize();

		final List<JobSchedule> schedules = new ArrayList<>();

		// Only direct children of the root named exactly jobSchedule (case-sensitive) are read;
		// anything else is skipped without a warning.
		for (
			Node node = doc.getDocumentElement().getFirstChild();
			node != null;
			node = node.getNextSibling()
		) {
			if (node.getNodeName().equals(TAG_JOB_SCHEDULE)) {
				schedules.add(fromElementNode((Element) node));
			}
		}

		return schedules;
	}

	@Nonnull
	public static JobSchedule fromElementNode(@Nonnull final Element aNode) {
		// A missing attribute reads as "", so the name becomes "" and parseBoolean("") makes the
		// schedule inactive.
		String name = aNode.getAttribute(TAG_ATTR_NAME);
		boolean isActive = Boolean.parseBoolean(aNode.getAttribute(ATTR_IS_ACTIVE));
		// Defaults when a child is absent: first run now, period 1 DAYS, no mappings besides the
		// name.
		LocalDateTime firstRun = LocalDateTime.now();
		ChronoUnit periodUnit = ChronoUnit.DAYS;
		long period = 1;
		List<JobSchedule.VariableMapping> mappings = new ArrayList<>();

		// Only element children are read.
		for (final Element el : childElements(aNode)) {
			String nodeName = el.getNodeName();

			switch(nodeName) {
				case TAG_FIRST_RUN:
					// An empty firstRun element has no first child and fails; the text must match
					// the formatter's pattern.
					firstRun = LocalDateTime.parse(el.getFirstChild().getNodeValue().trim(), getFormatter());
					break;

				case TAG_PERIOD:
					// The unit must be an exact ChronoUnit constant name such as HOURS, else
					// valueOf throws out of read.
					periodUnit = ChronoUnit.valueOf(el.getAttribute(ATTR_UNIT).trim());
					period = Long.parseLong(el.getFirstChild().getNodeValue().trim());
					break;

				case TAG_MAPPINGS:
					// A repeated mappings element replaces the earlier one.
					mappings = parseMappings(el);
					break;

				default:
					warnOfUnknownNode(nodeName);
					break;
			}
		}

		return new JobSchedule(name, isActive, firstRun, periodUnit, period, mappings);
	}

	/**
	 * The element children of a node; whitespace text and other nodes between tags are skipped.
	 */
	@Nonnull
	private static List<Element> childElements(@Nonnull final Node aNode) {
		List<Element> elements = new ArrayList<>();
		for (Node child = aNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	@Nonnull
	private static List<JobSchedule.VariableMapping> parseMappings(@Nonnull final Element aElement) {
		List<JobSchedule.VariableMapping> mappings = new ArrayList<>();
		for (final Element m : childElements(aElement)) {
			String mappingNodeName = m.getNodeName();

			// Mapping tag names are compared case-insensitively, unlike jobSchedule.
			if (mappingNodeName.equalsIgnoreCase(TAG_MAPPING)) {
				mappings.add(parseMapping(m));
			} else {
				warnOfUnknownNode(mappingNodeName);
			}
		}

		return mappings;
	}

	@Nonnull
	private static JobSchedule.VariableMapping parseMapping(@Nonnull final Element aElement) {
		// A missing name or value child leaves "", and a repeated one keeps the last.
		String name = "";
		String value = "";

		for (final Element n : childElements(aElement)) {
			String nodeName = n.getNodeName();

			if (nodeName.equalsIgnoreCase(TAG_ATTR_NAME)) {
				name = n.getFirstChild().getNodeValue().trim();
			} else if (nodeName.equalsIgnoreCase(TAG_VALUE)) {
				value = n.getFirstChild().getNodeValue().trim();
			} else {
				warnOfUnknownNode(nodeName);
			}
		}

		return new JobSchedule.VariableMapping(name, value);
	}

	public static void write(@Nonnull final OutputStream aOutputStream, final List<JobSchedule> aJobSchedules) throws Exception {
		final XmlDocument doc = new XmlDocument();

		// root node
		final Node EventsNode = doc.createElement(TAG_JOB_SCHEDULES);

		// The root is filled with children first and only then appended to the document.
		for (final JobSchedule schedule : aJobSchedules) {
			EventsNode.appendChild(getElementNode(schedule, doc));
		}

		// append root node to document
		doc.appendChild(EventsNode);

		// dump XML to the stream
		doc.write(aOutputStream);
	}

	@Nonnull
	private static Node getElementNode(@Nonnull final JobSchedule aJobSchedule, @Nonnull final XmlDocument aXML) {
		final Element jobSchedule = aXML.createElement(TAG_JOB_SCHEDULE);
		jobSchedule.setAttribute(TAG_ATTR_NAME, aJobSchedule.getName());
		jobSchedule.setAttribute(ATTR_IS_ACTIVE, String.valueOf(aJobSchedule.isActive()));

		jobSchedule.appendChild(XmlDocument.createNode(aXML, TAG_FIRST_RUN, aJobSchedule.getFirstRun().format(getFormatter())));

		final Element period = (Element) XmlDocument.createNode(aXML, TAG_PERIOD, String.valueOf(aJobSchedule.getPeriod()));
		// The unit is written as the enum name, which ChronoUnit.valueOf in fromElementNode reads
		// back.
		period.setAttribute(ATTR_UNIT, aJobSchedule.getPeriodUnit().name());
		jobSchedule.appendChild(period);

		final Element mappings = aXML.createElement(TAG_MAPPINGS);
		// This includes the SCHEDULE_NAME entry the constructor added; on reading it back, the
		// constructor's dedup replaces it with the current name.
		for (final JobSchedule.VariableMapping mapping : aJobSchedule.getVariableMappings()) {
			final Element entry = aXML.createElement(TAG_MAPPING);
			entry.appendChild(XmlDocument.createNode(aXML, TAG_ATTR_NAME, mapping.name));
			entry.appendChild(XmlDocument.createNode(aXML, TAG_VALUE, mapping.value));
			mappings.appendChild(entry);
		}
		jobSchedule.appendChild(mappings);

		return jobSchedule;
	}

	/**
	 * Unknown tags are logged and ignored rather than failing the read.
	 */
	private static void warnOfUnknownNode(@Nonnull final String aNodeName) {
		log.warn("unknown node name [" + aNodeName + "], ignoring");
	}

}
