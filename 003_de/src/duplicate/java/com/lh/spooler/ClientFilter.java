/*
 * Decides whether a spool job passes a client's filter, and writes and reads the filter's settings
 * as XML. accept applies checks in a fixed order: first the optional rule-based user filter (an
 * OperationList built from a Recognition node), then the optional job-state bitmask, then
 * whichever one of three time filters timeFilterType selects; any exception rejects the job.
 * getElementNode writes every setting, including all three time filters, and setElementNode reads
 * either the legacy or the current layout back. The tumbling time filter keeps a precomputed
 * absolute window derived through the holidays service, and getUpdatesPeriod and getUpdateRunnable
 * tell a scheduler how often to recompute it and what to run.
 */
package com.lh.spooler;

import com.lh.recognition.DefaultRecFunction;
import com.lh.recognition.OperationList;
import com.lh.util.DOM;
import com.lh.util.XmlDocument;

import de.welreren.spooler.service.ClientFilterHolidaysService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ClientFilter implements Comparable<ClientFilter> {
	private static final Logger log = Logger.getLogger("spooler.client-filter");

	private String id = null;
	private Node userFilterNode;
	/**
	 * Rule tree that accept evaluates while the user filter is active; setUserFilterNode rebuilds
	 * it each time the user filter node changes, which keeps it in step with userFilterNode.
	 */
	private OperationList OL;
	/**
	 * Functions an OperationList may call; it receives this vector when built. The constructor
	 * fills it before its first setUserFilterNode call, so the default rule tree already sees both
	 * functions.
	 */
	Vector<DefaultRecFunction> allowedFunctions = new Vector<>(4, 1);
	/**
	 * Bitmask of accepted job states: bit n set means state n passes isFilterState.
	 */
	private int StateFilterValue = 57183;
	private boolean userFilterActiv = false;
	private boolean stateFilterActiv = false;
	private String Name = "Standard";

	// all time filters are kept and saved, only the one selected by timeFilterType is applied
	private RelativeSlidingTimeFilter relativeSlidingFilter;
	private RelativeTumblingTimeFilter relativeTumblingFilter;
	private AbsoluteTimeFilter absoluteTimeFilter;
	/**
	 * Chooses the one time filter accept applies; NOT_SET lets every job through the time check.
	 */
	private TimeFilterType timeFilterType = TimeFilterType.NOT_SET;

	private static final String RELATIVE_SLIDING_TYPE = "relativeSliding";
	private static final String RELATIVE_TUMBLING_TYPE = "relativeTumbling";
	private static final String ABSOLUTE_TYPE = "absolute";

	/**
	 * Building the tumbling default computes its window at once through the holidays service, so
	 * the spooler's application context must already be available when a ClientFilter is created.
	 */
	public ClientFilter() {
		relativeSlidingFilter = new RelativeSlidingTimeFilter(60000);
		relativeTumblingFilter = new RelativeTumblingTimeFilter(2, 1, false, false);
		absoluteTimeFilter = new AbsoluteTimeFilter(new Date().getTime(), new Date().getTime());
		try {
			// The default user filter is a Recognition element holding an OperationList with
			// operator AND and no operations; if building it throws, the error is logged and OL
			// stays unset.
			Document doc = new XmlDocument();
			allowedFunctions.addElement(new IS_Function());
			allowedFunctions.addElement(new RegExp_Function());
			Node rNode = doc.createElement("Recognition");
			Node OLNode = doc.createElement("OperationList");
			Node OperatorNode = doc.createElement("Operator");
			Text Operatordata = doc.createTextNode("AND");
			OperatorNode.appendChild(Operatordata);
			OLNode.appendChild(OperatorNode);
			rNode.appendChild(OLNode);
			setUserFilterNode(rNode);
		} catch (Exception t) {
			log.error("can't initialize the printer", t);
		}
	}

	/**
	 * The cast comes first, so any argument that is not a SpoolJob throws, is logged, and yields
	 * false, like any failure inside a check. The checks short-circuit: a job that fails the user
	 * rules never reaches the state or time checks.
	 */
	public boolean accept(Object aObject) {
		try {
			SpoolJob job = (SpoolJob) aObject;

			if (userFilterActiv)
				if (!OL.getReturnValue(aObject))
					return false;

			if (stateFilterActiv)
				if (!isFilterState(job.getState()))
					return false;

			long jobCreationTime = job.getCreateTime();
			// The switch covers every enum constant, so a time type added later must get a case
			// here too.
			return switch (timeFilterType) {
				case RELATIVE_SLIDING -> relativeSlidingFilter.accept(jobCreationTime);
				case RELATIVE_TUMBLING -> relativeTumblingFilter.accept(jobCreationTime);
				case ABSOLUTE -> absoluteTimeFilter.accept(jobCreationTime);
				case NOT_SET  -> true;
			};
		} catch (Throwable t) {
			log.error("**** unexpected error in client-filter ****  filter-name: " + getName(), t);
		}
		return false;
	}

	/**
	 * Produces the current layout that parseXML reads back; doc must be an XmlDocument because of
	 * the cast below.
	 */
	public Node getElementNode(Document doc) {
		Element filterNode = doc.createElement("Filter");
		filterNode.setAttribute("name", Name);
		if (id != null) {
			filterNode.setAttribute("id", id.toString());
		}

		Element UserFilterNode = doc.createElement("userFilter");
		UserFilterNode.setAttribute("isActive", String.valueOf(userFilterActiv));
		XmlDocument doc1 = (XmlDocument) doc;
		// A deep copy is imported, so appending it to the output neither moves nor changes the
		// node this filter keeps.
		Node userNode = userFilterNode.cloneNode(true);
		Node importNode = doc1.changeNodeOwner(userNode);

		UserFilterNode.appendChild(importNode);
		filterNode.appendChild(UserFilterNode);
		// The mask is written in binary, e.g. 5 becomes "101"; a negative mask gives the full
		// 32-digit two's-complement form, which is why parseXML reads it with parseUnsignedInt.
		Element StateFilterNode = (Element) XmlDocument.createNode(doc, "stateFilter",
				Integer.toBinaryString(StateFilterValue));
		StateFilterNode.setAttribute("isActive", String.valueOf(stateFilterActiv));
		filterNode.appendChild(StateFilterNode);

		Element timeFiltersNode = doc.createElement("timeFilters");
		// When NOT_SET the attribute is left out; on reading, getAttribute then returns an empty
		// string, which fromString maps back to NOT_SET.
		if (timeFilterType != TimeFilterType.NOT_SET) {
			timeFiltersNode.setAttribute("active", getTimeFilterType());
		}

		// All three time filters are written whatever the active type, so switching type later
		// keeps each one's settings.
		Element relativeSlidingNode = doc.createElement(RELATIVE_SLIDING_TYPE);
		Element durationNode = doc.createElement("duration");
		durationNode.setAttribute("milliseconds", String.valueOf(relativeSlidingFilter.durationMs));
		relativeSlidingNode.appendChild(durationNode);
		timeFiltersNode.appendChild(relativeSlidingNode);

		Element relativeTumblingNode = doc.createElement(RELATIVE_TUMBLING_TYPE);
		relativeTumblingNode.setAttribute("excludeWeekends", String.valueOf(relativeTumblingFilter.excludeWeekends));
		relativeTumblingNode.setAttribute("useHolidays", String.valueOf(relativeTumblingFilter.useHolidays));
		Element intervalNode = doc.createElement("interval");
		Element startNode = doc.createElement("start");
		startNode.setAttribute("days", String.valueOf(relativeTumblingFilter.startDaysAgo));
		intervalNode.appendChild(startNode);
		Element intervalDurationNode = doc.createElement("duration");
		intervalDurationNode.setAttribute("days", String.valueOf(relativeTumblingFilter.durationDays));
		intervalNode.appendChild(intervalDurationNode);
		relativeTumblingNode.appendChild(intervalNode);
		timeFiltersNode.appendChild(relativeTumblingNode);

		Element absoluteNode = doc.createElement(ABSOLUTE_TYPE);
		absoluteNode.setAttribute("start", String.valueOf(absoluteTimeFilter.startTime));
		absoluteNode.setAttribute("end", String.valueOf(absoluteTimeFilter.endTime));
		timeFiltersNode.appendChild(absoluteNode);
		filterNode.appendChild(timeFiltersNode);

		return filterNode;
	}

	/**
	 * A non-empty "Name" attribute with a capital N marks the legacy layout; the current one uses
	 * lowercase "name".
	 */
	public void setElementNode(Element aNode) throws Exception {
		String name = aNode.getAttribute("Name");
		if (name != null && name.length() > 0) {
			// legacy xml format
			parseLegacyXML(aNode);
		} else {
			parseXML(aNode);
		}
	}

	/*
	 * reads the filter from an element in the legacy xml format
	 */
	private void parseLegacyXML(Element newElementNode) throws Exception {
		Name = "Standard";
		String NameStr = newElementNode.getAttribute("Name");
		if (NameStr != null && NameStr.length() > 0)
			Name = NameStr;

		String filterID = newElementNode.getAttribute("ID");
		// getAttribute returns an empty string for a missing attribute, so both that and the text
		// "null" count as having no id and trigger a fresh id from the job handler.
		filterID = (filterID.equals("null") || filterID.equals("")) ? null : filterID;
		if (filterID == null) {
			filterID = String.valueOf(Spooler.getSpoolerInstance().getJobHandler()
					.getNextID("CLIENT_FILTER_ID"));
		}
		setID(filterID);

		try {
			for (Node node = newElementNode.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				Element runNode = (Element) node;
				if (runNode.getNodeName().equals("UserFilter")) {
					setUserFilterNode(runNode.getFirstChild().cloneNode(true));
					String activStr = runNode.getAttribute("activ");
					userFilterActiv = (((activStr != null) && (activStr.equalsIgnoreCase("true"))));
				} else if (runNode.getNodeName().equals("StateFilter")) {
					// Unlike parseXML, the legacy mask is read with Integer.parseInt in radix 2.
					StateFilterValue = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim(), 2);
					String activStr = runNode.getAttribute("activ");
					stateFilterActiv = (((activStr != null) && (activStr.equalsIgnoreCase("true"))));
				} else if (runNode.getNodeName().equals("relativTimeFilter")) {
					relativeSlidingFilter = new RelativeSlidingTimeFilter(
						Long.parseLong(runNode.getFirstChild().getNodeValue().toString().trim()));

					String activStr = runNode.getAttribute("activ");
					if (activStr != null && activStr.equalsIgnoreCase("true")) {
						timeFilterType = TimeFilterType.RELATIVE_SLIDING;
					}
				} else if (runNode.getNodeName().equals("absolutTimeFilter")) {
					String activStr = runNode.getAttribute("activ");
					if (activStr != null && activStr.equalsIgnoreCase("true")) {
						timeFilterType = TimeFilterType.ABSOLUTE;
					}
					absoluteTimeFilter = new AbsoluteTimeFilter(Long.parseLong(runNode.getAttribute("StartTime")),
							Long.parseLong(runNode.getAttribute("EndTime")));
				}
			}
		} catch (Exception ex) {
			System.err.println("Fehler beim Einlesen des Filters");
			ex.printStackTrace();
			try {
				System.err.println("node: " + DOM.toString(newElementNode));
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	/*
	 * reads the filter from an element in the current xml format
	 */
	private void parseXML(Element newElementNode) throws Exception {
		Name = "Standard";
		String NameStr = newElementNode.getAttribute("name");
		if (NameStr != null && NameStr.length() > 0)
			Name = NameStr;

		String filterID = newElementNode.getAttribute("id");
		if (filterID == null || filterID.isEmpty() || "null".equals(filterID)) {
			filterID = String.valueOf(Spooler.getSpoolerInstance().getJobHandler()
					.getNextID("CLIENT_FILTER_ID"));
		}
		setID(filterID);

		try {
			for (Node node = newElementNode.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				Element runNode = (Element) node;
				switch (runNode.getNodeName()) {
					case "userFilter" -> {
						setUserFilterNode(runNode.getFirstChild().cloneNode(true));
						userFilterActiv = isActive(runNode);
					}
					case "stateFilter" -> {
						// parseUnsignedInt accepts the 32-digit form Integer.toBinaryString
						// produces for negative masks, e.g. thirty-two ones reads back as -1.
						StateFilterValue = Integer.parseUnsignedInt(runNode.getFirstChild().getNodeValue().toString().trim(), 2);
						stateFilterActiv = isActive(runNode);
					}
					case "timeFilters" -> parseTimeFilters(runNode);
					default -> log.warn("unknown node name '" + runNode.getNodeName() + "', skipping");
				}
			}
		} catch (Exception ex) {
			System.err.println("Error while reading filter xml");
			ex.printStackTrace();
			try {
				System.err.println("node: " + DOM.toString(newElementNode));
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	/**
	 * The type is set from "active" before the children are read; a missing attribute or an
	 * unknown name gives NOT_SET. Each time filter element replaces only its own filter, and
	 * filters without an element keep their values.
	 */
	private void parseTimeFilters(@NotNull Element aTimeFiltersNode) {
		setTimeFilterType(aTimeFiltersNode.getAttribute("active"));

		for (Node node = aTimeFiltersNode.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element element = (Element) node;
			switch (element.getNodeName()) {
				case RELATIVE_SLIDING_TYPE -> {
					// without a duration element the duration is 0
					Node durationNode = element.getFirstChild();
					setRelativeSlidingTimeFilter(
						durationNode == null || !"duration".equals(durationNode.getNodeName())
							? new RelativeSlidingTimeFilter(0)
							: new RelativeSlidingTimeFilter(Long.parseLong(((Element) durationNode).getAttribute("milliseconds")))
					);
				}
				case RELATIVE_TUMBLING_TYPE -> parseTumblingFilter(element);
				case ABSOLUTE_TYPE -> {
					setAbsoluteTimeFilter(new AbsoluteTimeFilter(
						Long.parseLong(element.getAttribute("start")),
						Long.parseLong(element.getAttribute("end"))
					));
				}
				default -> log.warn("unknown time filter type '" + element.getNodeName() + "', skipping");
			}
		}
	}

	/**
	 * Only the first child is checked for "interval", compared ignoring case, and each of its
	 * children is cast to Element, so the interval must hold element children only. A missing
	 * start or duration leaves that value 0, and building the filter computes its window at once.
	 */
	private void parseTumblingFilter(@NotNull Element aFilterNode) {
		Node intervalNode = aFilterNode.getFirstChild();
		int startDaysAgo = 0;
		int durationDays = 0;

		if (intervalNode != null && "interval".equalsIgnoreCase(intervalNode.getNodeName())) {
			for (Node node = intervalNode.getFirstChild(); node != null; node = node.getNextSibling()) {
				Element element = (Element) node;
				switch (element.getNodeName()) {
					case "start" -> startDaysAgo = Integer.parseInt(element.getAttribute("days"));
					case "duration" -> durationDays = Integer.parseInt(element.getAttribute("days"));
					default -> log.warn("unknown tumbling filter node '" + element.getNodeName() + "', skipping");
				}
			}
		}

		setRelativeTumblingTimeFilter(new RelativeTumblingTimeFilter(
			startDaysAgo,
			durationDays,
			isTrue(aFilterNode, "excludeWeekends"),
			isTrue(aFilterNode, "useHolidays")
		));
	}

	private boolean isActive(Element aXMLElement) {
		return isTrue(aXMLElement,"isActive");
	}

	/**
	 * Trims and ignores case, so " TRUE " counts as true; a missing attribute reads as an empty
	 * string and gives false.
	 */
	private boolean isTrue(Element aXMLElement, String aAttributeName) {
		String isActiveStr = aXMLElement.getAttribute(aAttributeName);
		return isActiveStr != null && isActiveStr.trim().equalsIgnoreCase("true");
	}

	public Object getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public Node getUserFilterNode() {
		return userFilterNode;
	}

	/**
	 * The node must not be null. Each OperationList child rebuilds OL, so the last one wins; with
	 * no such child OL keeps its previous tree.
	 */
	public void setUserFilterNode(Node newUserFilterNode) {
		userFilterNode = newUserFilterNode;
		for (Node runNode = userFilterNode.getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
			if (runNode.getNodeName().equals("OperationList")) {
				OL = new OperationList(runNode, allowedFunctions);
			}
		}
	}

	/**
	 * Sets or clears bit State, e.g. setFilterState(3, true) on 0 gives 8, and setFilterState(3,
	 * false) then returns it to 0. Java uses only the low five bits of a shift count, so state 32
	 * maps to bit 0.
	 */
	public void setFilterState(int State, boolean on) {
		StateFilterValue = (on) ? ((StateFilterValue | (1 << State))) : (StateFilterValue & ~(1 << State));
	}

	public boolean isFilterState(int State) {
		return ((StateFilterValue & (1 << State)) != 0);
	}

	public void setUserFilterActiv(boolean userFilterActiv) {
		this.userFilterActiv = userFilterActiv;
	}

	public boolean isUserFilterActiv() {
		return userFilterActiv;
	}

	public void setStateFilterActiv(boolean stateFilterActiv) {
		this.stateFilterActiv = stateFilterActiv;
	}

	public boolean isStateFilterActiv() {
		return stateFilterActiv;
	}

	public int getStateFilterValue() {
		return this.StateFilterValue;
	}

	public void setStateFilterValue(int StateFilterValue) {
		this.StateFilterValue = StateFilterValue;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public OperationList getOperationList() {
		return OL;
	}

	/**
	 * Returns null for NOT_SET, otherwise the XML element name such as "absolute", which
	 * getElementNode writes as the "active" attribute.
	 */
	public String getTimeFilterType() {
		return timeFilterType == TimeFilterType.NOT_SET ? null : timeFilterType.toString();
	}

	/**
	 * null leaves the type unchanged, while any unrecognised string, including an empty one, sets
	 * NOT_SET.
	 */
	public void setTimeFilterType(String aFilterTypeName) {
		if (aFilterTypeName == null) {
			return;
		}

		timeFilterType = TimeFilterType.fromString(aFilterTypeName);
	}

	public RelativeSlidingTimeFilter getRelativeSlidingTimeFilter() {
		return relativeSlidingFilter;
	}

	public void setRelativeSlidingTimeFilter(RelativeSlidingTimeFilter aFilter) {
		this.relativeSlidingFilter = aFilter;
	}

	public RelativeTumblingTimeFilter getRelativeTumblingTimeFilter() {
		return relativeTumblingFilter;
	}

	public void setRelativeTumblingTimeFilter(RelativeTumblingTimeFilter aFilter) {
		this.relativeTumblingFilter = aFilter;
	}

	public AbsoluteTimeFilter getAbsoluteTimeFilter() {
		return absoluteTimeFilter;
	}

	public void setAbsoluteTimeFilter(AbsoluteTimeFilter aFilter) {
		this.absoluteTimeFilter = aFilter;
	}

	/**
	 * Looked up from the spooler's application context on every call, so a spooler instance must
	 * exist first.
	 */
	private static ClientFilterHolidaysService getHolidaysService() {
		return Spooler.getSpoolerInstance().getApplicationContext().getBean(ClientFilterHolidaysService.class);
	}

	/**
	 * Milliseconds between runs of getUpdateRunnable, or -1 when none are needed; the sliding case
	 * returns its own duration, e.g. 60000, even though its accept reads the clock on every call.
	 */
	public long getUpdatesPeriod() {
		// once every five minutes to check the date change
		final long everyFiveMinutes = 5 * 60 * 1000;
		return switch (timeFilterType) {
			case RELATIVE_SLIDING -> relativeSlidingFilter.durationMs;
			// a rolling filter is over days, but still we can wait a while
			case RELATIVE_TUMBLING -> everyFiveMinutes;
			// return something to indicate we don't need to start updating
			case ABSOLUTE, NOT_SET -> -1;
		};
	}

	/**
	 * Only the tumbling type gets real work; the others get a no-op so a caller can schedule every
	 * filter the same way. The runnable reads the relativeTumblingFilter field when it runs, so it
	 * refreshes whichever tumbling filter is set at that time.
	 */
	public Runnable getUpdateRunnable() {
		return switch (timeFilterType) {
			case RELATIVE_TUMBLING -> new Runnable() {
				@Override
				public void run() {
					relativeTumblingFilter.update();
				}
			};
			default -> new Runnable() {
				@Override
				public void run() {
				}
			};
		};
	}

	/**
	 * Each constant carries the XML element name used in the "active" attribute; toString returns
	 * it and fromString maps it back.
	 */
	public enum TimeFilterType {
		NOT_SET(""),
		RELATIVE_SLIDING(RELATIVE_SLIDING_TYPE),
		RELATIVE_TUMBLING(RELATIVE_TUMBLING_TYPE),
		ABSOLUTE(ABSOLUTE_TYPE);

		private final String name;

		TimeFilterType(String aName) {
			name = aName;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * A switch on a null String throws NullPointerException, which is why setTimeFilterType
		 * checks for null first.
		 */
		public static TimeFilterType fromString(String aString) {
			return switch (aString) {
				case RELATIVE_SLIDING_TYPE -> RELATIVE_SLIDING;
				case RELATIVE_TUMBLING_TYPE -> RELATIVE_TUMBLING;
				case ABSOLUTE_TYPE -> ABSOLUTE;
				default -> NOT_SET;
			};
		}
	}

	/**
	 * Accepts times no older than durationMs before now: with now at 1,000,000 and a duration of
	 * 60000, times from 940,000 up pass, and so do later ones.
	 */
	public static class RelativeSlidingTimeFilter {
		public final long durationMs;

		public RelativeSlidingTimeFilter(long aDurationMs) {
			durationMs = aDurationMs;
		}

		boolean accept(long aTimeMs) {
			return aTimeMs >= (System.currentTimeMillis() - durationMs);
		}
	}

	/**
	 * The window is cached in filter and set by the constructor and by update(); without periodic
	 * updates it stays on the days it was computed for.
	 */
	public static class RelativeTumblingTimeFilter {
		public final int startDaysAgo;
		public final int durationDays;
		public final boolean excludeWeekends;
		public final boolean useHolidays;
		private AbsoluteTimeFilter filter;

		public RelativeTumblingTimeFilter(int aStartDaysAgo, int aDurationDays, boolean aExcludeWeekends, boolean aUseHolidays) {
			startDaysAgo = aStartDaysAgo;
			durationDays = aDurationDays;
			excludeWeekends = aExcludeWeekends;
			useHolidays = aUseHolidays;
			update();
		}

		/**
		 * Checks the given time against the absolute time filter computed by the last update.
		 */
		boolean accept(long aTimeMs) {
			return filter.accept(aTimeMs);
		}

		/**
		 * Executed in the background time handler to periodically update the absolute time
		 * filter that is used to accept jobs based on their creation time.
		 */
		void update() {
			filter = toAbsoluteTimeFilter(this);
		}
	}

	/**
	 * Asks the holidays service for the day startDaysAgo before today, passing both flags, and
	 * then for the day durationDays - 1 after that, so a duration of 1 makes from and to the same
	 * day. Then one day gives a window from 00:00:00.000 to 23:59:59.999 local time, because the
	 * last nanosecond is truncated to milliseconds.
	 */
	public static AbsoluteTimeFilter toAbsoluteTimeFilter(RelativeTumblingTimeFilter aTumbling) {
		ClientFilterHolidaysService holidaysService = getHolidaysService();
		LocalDate from = holidaysService.getDaysBefore(LocalDate.now(), aTumbling.startDaysAgo,
				aTumbling.excludeWeekends, aTumbling.useHolidays);
		LocalDate to = holidaysService.getDaysAfter(from, aTumbling.durationDays - 1,
				aTumbling.excludeWeekends, aTumbling.useHolidays);
		// the range runs from the start of 'from' up to the last instant of 'to', both inclusive
		return new AbsoluteTimeFilter(
			getEpochMillis(from.atStartOfDay()),
			getEpochMillis(to.plusDays(1).atStartOfDay().minusNanos(1))
		);
	}

	/**
	 * Both bounds are inclusive, and a start later than the end accepts nothing.
	 */
	public static class AbsoluteTimeFilter {
		public final long startTime;
		public final long endTime;

		public AbsoluteTimeFilter(long aStartTime, long aEndTime) {
			startTime = aStartTime;
			endTime = aEndTime;
		}

		boolean accept(long aTimeMs) {
			return aTimeMs >= startTime && aTimeMs <= endTime;
		}
	}

	/**
	 * Reads the local date-time in the JVM's default time zone, so the same days map to different
	 * millisecond bounds under different zone settings.
	 */
	private static long getEpochMillis(LocalDateTime aDateTime) {
		return aDateTime.atZone(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli();
	}

	public String toString() {
		return Name;
	}

	/**
	 * Orders by name with String.compareTo, which is case-sensitive; the other filter's toString
	 * returns its name.
	 */
	public int compareTo(ClientFilter aOtherFilter) {
		return Name.compareTo(aOtherFilter.toString());
	}

}
