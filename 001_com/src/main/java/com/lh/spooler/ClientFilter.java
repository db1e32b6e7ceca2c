/*
 * Decides whether a spool job passes a named client filter, and converts the filter to and from
 * XML. A job passes accept only if it clears three checks in turn: the optional OperationList
 * built from the user filter node, the optional bit mask of job states, and at most one of three
 * time windows, chosen by timeFilterType. getElementNode writes the current settings as a Filter
 * element, and setElementNode reads them back; it falls back to an older attribute layout when an
 * uppercase Name attribute is present. The tumbling window is fixed to absolute times when it is
 * built, so it needs its update Runnable, run every getUpdatesPeriod milliseconds, to move forward
 * with the calendar.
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ClientFilter implements Comparable<ClientFilter> {
   private static final Logger log = Logger.getLogger("spooler.client-filter");

   private String id = null;
    private Node userFilterNode;
    private OperationList OL;
    /**
     * Function types the OperationList may use; the constructor fills this before building the
     * default user filter node, and every later setUserFilterNode passes this same vector.
     */
    Vector<DefaultRecFunction> allowedFunctions = new Vector<DefaultRecFunction>(4, 1);
    /**
     * Bit mask of accepted job states: bit n set means state n passes when the state filter is
     * active.
     */
    private int StateFilterValue = 57183;
    private boolean userFilterActiv = false;
    private boolean stateFilterActiv = false;
    private String Name = "Standard";

    /**
     * All three time filter settings are kept even while inactive, so switching timeFilterType
     * keeps their values and getElementNode can write every one of them.
     */
    private RelativeSlidingTimeFilter relativeSlidingFilter;
    private RelativeTumblingTimeFilter relativeTumblingFilter;
    private AbsoluteTimeFilter absoluteTimeFilter;
    /**
     * With both flags false and no time filter type set, a new filter accepts every job.
     */
    private TimeFilterType timeFilterType = TimeFilterType.NOT_SET;

    private static final String RELATIVE_SLIDING_TYPE = "relativeSliding";
    private static final String RELATIVE_TUMBLING_TYPE = "relativeTumbling";
    private static final String ABSOLUTE_TYPE = "absolute";

    public ClientFilter() {
        super();
        // Default sliding window of 60000 ms, so the last minute of jobs.
        relativeSlidingFilter = new RelativeSlidingTimeFilter(60 * 1000);
        // Building the tumbling filter already computes its window through the holidays service,
        // so the constructor needs a running spooler instance with an application context.
        relativeTumblingFilter = new RelativeTumblingTimeFilter(2, 1, false, false);
        // Both bounds come from the clock at construction, so this default absolute window covers
        // at most a few milliseconds.
        absoluteTimeFilter = new AbsoluteTimeFilter(new Date().getTime(), new Date().getTime());

        try {
            
            // Default user filter is Recognition > OperationList > Operator "AND";
            // setUserFilterNode then builds OL from that OperationList child.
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
     * Wird aufgerufen um ueber einen SpoolJob zu entscheiden ob dieser gefiltert werden soll oder nicht.
     * @param aObject
     * @return boolean
     */
    public boolean accept(Object aObject) {
        try {
            SpoolJob job = (SpoolJob) aObject;
            // check user filter
            if (userFilterActiv && !OL.getReturnValue(aObject))
                return false;

            // check state filter
            if (stateFilterActiv && !isFilterState(job.getState()))
                return false;

            // check time filter
            long jobCreationTime = job.getCreateTime();
            // The first matching time filter decides the result directly; NOT_SET falls through to
            // acceptance once the user and state checks have passed.
            switch (timeFilterType) {
                case RELATIVE_SLIDING:
                    return relativeSlidingFilter.accept(jobCreationTime);
                case RELATIVE_TUMBLING:
                    return relativeTumblingFilter.accept(jobCreationTime);
                case ABSOLUTE:
                    return absoluteTimeFilter.accept(jobCreationTime);
                case NOT_SET:
                    break;
            }

            return true;

        } catch (Throwable t) {
            // Any Throwable, including a null OL while the user filter is active, is logged with
            // the filter name and treated as a rejection.
            log.error("**** unexpected error in client-filter ****  filter-name: " + getName(), t);
            return false;
        }
    }


    /**
     * Liefert ein Node Element, welches den Client Filter beschreit.
     * Wird fuer die Konfigurationsdatei und fuer den XML-Request benoetigt.
     * @param doc
     * @return Node
     */
    public Node getElementNode(Document doc) {
        // Writes the lowercase element and attribute names that parseXML reads, so a written node
        // goes back through setElementNode down the non-legacy path.
        Element filterNode = doc.createElement("Filter");
        filterNode.setAttribute("name", Name);
        
        if (id != null) {
            filterNode.setAttribute("id", id.toString());
        }

        Element UserFilterNode = doc.createElement("userFilter");
        UserFilterNode.setAttribute("isActive", String.valueOf(userFilterActiv));

        // The document must be an XmlDocument, or the cast throws ClassCastException.
        XmlDocument doc1 = (XmlDocument) doc;
        // A deep clone is appended so that the DOM tree later built around it never shares nodes
        // with this filter's own userFilterNode.
        Node userNode = userFilterNode.cloneNode(true);
        Node importNode = doc1.changeNodeOwner(userNode);
        UserFilterNode.appendChild(importNode);
        filterNode.appendChild(UserFilterNode);

        // Integer.toBinaryString writes negative masks as 32 unsigned digits; parseXML reads them
        // back with parseUnsignedInt, so every bit pattern round-trips.
        Element StateFilterNode = (Element) XmlDocument.createNode(doc, "stateFilter", Integer.toBinaryString(StateFilterValue));
        StateFilterNode.setAttribute("isActive", String.valueOf(stateFilterActiv));
        filterNode.appendChild(StateFilterNode);

        Element timeFiltersNode = doc.createElement("timeFilters");
        // The active attribute is left out when no type is set; parseTimeFilters then reads an
        // empty string, which fromString maps back to NOT_SET.
        if (timeFilterType != TimeFilterType.NOT_SET)
            timeFiltersNode.setAttribute("active", getTimeFilterType());
        
        //relative sliding time filter anfuegen
        Element relativeSlidingNode = doc.createElement(RELATIVE_SLIDING_TYPE);
        Element durationNode = doc.createElement("duration"); 
        durationNode.setAttribute("milliseconds", String.valueOf(relativeSlidingFilter.durationMs));
        relativeSlidingNode.appendChild(durationNode);
        timeFiltersNode.appendChild(relativeSlidingNode);

        // relative tumbling time filter anfuegen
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

        // absolut time filter anfuegen
        Element absoluteNode = doc.createElement(ABSOLUTE_TYPE);
        absoluteNode.setAttribute("start", String.valueOf(absoluteTimeFilter.startTime));
        absoluteNode.setAttribute("end", String.valueOf(absoluteTimeFilter.endTime));

        timeFiltersNode.appendChild(absoluteNode);

        filterNode.appendChild(timeFiltersNode);

        return filterNode;

    }

    /**
     * Diese Methode nimmt das Node Element welches den Client Filter beschreibt
     * und setzt daraus die Attribute des Filters.
     * 
     * Wird fuer das einlesen eines Client Filters aus einer Konfigurationsdatei benoetigt
     * 
     * @param aNode
     */
    public void setElementNode(Element aNode) throws Exception {
        // DOM getAttribute returns an empty string for a missing attribute, so only a non-empty
        // uppercase Name selects the legacy layout.
        String name = aNode.getAttribute("Name");

        // check, if we try to read the old version of the client filter xml as fallback
        if ((name != null) && (name.length() > 0)) {
            parseLegacyXML(aNode);
        } else {
            parseXML(aNode);
        }
    }

    private void parseLegacyXML(Element newElementNode) throws Exception {
        Name = "Standard";
        String NameStr = newElementNode.getAttribute("Name");

        if ((NameStr != null) && (NameStr.length() > 0)) {
            Name = NameStr;
        }

        String filterID = newElementNode.getAttribute("ID");
        // The literal text "null" is treated like a missing ID, since an ID written from a null
        // value can appear this way.
        filterID = (filterID.equals("null") || filterID.equals(""))? null : filterID;
        
        if (filterID == null) {
            // A filter without an ID gets a fresh one from the job handler under the
            // CLIENT_FILTER_ID key, so each parsed filter ends up with an ID.
            filterID = String.valueOf(Spooler.getSpoolerInstance().getJobHandler().getNextID("CLIENT_FILTER_ID"));
        }

        setID(filterID);

        try {
            // The cast needs every child to be an Element with no whitespace text between them;
            // any other node throws ClassCastException, which the catch below handles.
            Element runNode = (Element) newElementNode.getFirstChild();
            while (runNode != null) {

                if (runNode.getNodeName().equals("UserFilter")) {
                    Node cloneUserFilterNode = runNode.getFirstChild().cloneNode(true);

                    setUserFilterNode(cloneUserFilterNode);
                    String activStr = runNode.getAttribute("activ");
                    // Only the text "true", in any case, activates the filter; anything else,
                    // including a missing attribute, turns it off.
                    userFilterActiv = activStr != null && activStr.equalsIgnoreCase("true");
                } else if (runNode.getNodeName().equals("StateFilter")) {
                    // parseInt with radix 2 is signed, so a 32-digit string with a leading 1
                    // throws NumberFormatException and ends the loop.
                    StateFilterValue = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim(), 2);
                    String activStr = runNode.getAttribute("activ");
                    stateFilterActiv = activStr != null && activStr.equalsIgnoreCase("true");
                } else if (runNode.getNodeName().equals("relativTimeFilter")) {
                    // The legacy sliding window length is the element's text content, in
                    // milliseconds.
                    relativeSlidingFilter = new RelativeSlidingTimeFilter(Long.parseLong(runNode.getFirstChild().getNodeValue().toString().trim()));
                    String activStr = runNode.getAttribute("activ");
                    // An inactive legacy time filter leaves timeFilterType unchanged instead of
                    // clearing it.
                    if (activStr != null && activStr.equalsIgnoreCase("true"))
                        timeFilterType = TimeFilterType.RELATIVE_SLIDING;
                } else if (runNode.getNodeName().equals("absolutTimeFilter")) {
                    String activStr = runNode.getAttribute("activ");
                    if (activStr != null && activStr.equalsIgnoreCase("true"))
                        timeFilterType = TimeFilterType.ABSOLUTE;

                    // A missing StartTime or EndTime yields an empty string, and Long.parseLong
                    // throws on it.
                    absoluteTimeFilter = new AbsoluteTimeFilter(Long.parseLong(runNode.getAttribute("StartTime")), Long.parseLong(runNode.getAttribute("EndTime")));
                }

                runNode = (Element) runNode.getNextSibling();
            }
        } catch (Exception ex) {
            // Errors are printed and not rethrown, so settings read before the failure stay
            // applied and later ones keep their earlier values.
            System.err.println("Fehler beim Einlesen des Filters");
            ex.printStackTrace();
            try {
                System.err.println("node: " + DOM.toString(newElementNode));
            } catch (Exception dex) {  dex.printStackTrace(); }
        }
    }

    private void parseXML(Element newElementNode) throws Exception {
        Name = "Standard";
        String NameStr = newElementNode.getAttribute("name");

        if ((NameStr != null) && (NameStr.length() > 0)) {
            Name = NameStr;
        }

        String filterID = newElementNode.getAttribute("id");
        
        // The same ID rule as the legacy parser: empty or "null" draws a new ID from the job
        // handler.
        if (filterID == null || filterID.isEmpty() || "null".equals(filterID)) {
            filterID = String.valueOf(Spooler.getSpoolerInstance().getJobHandler().getNextID("CLIENT_FILTER_ID"));
        }

        setID(filterID);

        try {
            Element runNode = (Element) newElementNode.getFirstChild();
            String runNodeName;
            while (runNode != null) {

                runNodeName = runNode.getNodeName();
                switch(runNodeName) {
                case "userFilter" :
                    // Only the first child of userFilter is taken; getElementNode writes exactly
                    // one child there.
                    setUserFilterNode(runNode.getFirstChild().cloneNode(true));
                    userFilterActiv = isActive(runNode);
                    break;
                case "stateFilter" :
                    // parseUnsignedInt reads all 32 binary digits, so a mask with the top bit set,
                    // written as a negative int, is restored unchanged.
                    StateFilterValue = Integer.parseUnsignedInt(runNode.getFirstChild().getNodeValue().toString().trim(), 2);
                    stateFilterActiv = isActive(runNode);
                    break;
                case "timeFilters":
                    parseTimeFilters(runNode);
                    break;
                default:
                    // Unknown children are only logged, so newer elements do not stop the parse.
                    log.warn("unknown node name '" + runNodeName + "', skipping");
                }
                runNode = (Element) runNode.getNextSibling();
            }
        } catch (Exception ex) {
            System.err.println("Error while reading filter xml");
            ex.printStackTrace();
            try {
                System.err.println("node: " + DOM.toString(newElementNode));
            } catch (Exception dex) {  dex.printStackTrace(); }
        }
    }

    /**
     * Setzt die zeitbasierten Filter (relatives Sliding Window, relatives Tumbling Window, absolut).
     * 
     * @param aTimeFiltersNode
     */
    private void parseTimeFilters(Element aTimeFiltersNode) {
        // Runs before the children are read; a missing or unknown active value sets NOT_SET,
        // because getAttribute gives an empty string and fromString maps it.
        setTimeFilterType(aTimeFiltersNode.getAttribute("active"));

        Element filterNode;
        for (filterNode = (Element)aTimeFiltersNode.getFirstChild(); filterNode != null; filterNode = (Element)filterNode.getNextSibling()) {

            switch(filterNode.getNodeName()) {
                case RELATIVE_SLIDING_TYPE:
                    Node durationNode = filterNode.getFirstChild();
                    // Without a leading duration child the window becomes 0 ms, which accepts only
                    // jobs whose creation time is at or after the current clock.
                    setRelativeSlidingTimeFilter(durationNode != null && "duration".equals(durationNode.getNodeName())
                                    ? new RelativeSlidingTimeFilter(Long.parseLong(((Element)durationNode).getAttribute("milliseconds")))
                                    : new RelativeSlidingTimeFilter(0));
                    break;
                case RELATIVE_TUMBLING_TYPE:
                    parseTumblingFilter(filterNode);
                    break;
                case ABSOLUTE_TYPE:
                    setAbsoluteTimeFilter(
                            new AbsoluteTimeFilter(Long.parseLong(filterNode.getAttribute("start")), Long.parseLong(filterNode.getAttribute("end")))
                    );
                    break;
                default:
                    log.warn("unknown time filter type '" + filterNode.getNodeName() + "', skipping");
            }
        }
    }

    private void parseTumblingFilter(Element aFilterNode) {
        // Defaults used when the interval element or one of its children is missing.
        int startDaysAgo = 0;
        int durationDays = 0;

        Node intervalNode = aFilterNode.getFirstChild();
        // Only the first child is checked, and the name match ignores case, unlike the inner start
        // and duration names.
        if (intervalNode != null && "interval".equalsIgnoreCase(intervalNode.getNodeName())) {
            Element element;
            for (element = (Element)intervalNode.getFirstChild(); element!= null; element = (Element)element.getNextSibling()) {

                switch (element.getNodeName()) {
                case "start":
                    startDaysAgo = Integer.parseInt(element.getAttribute("days"));
                    break;
                case "duration":
                    durationDays = Integer.parseInt(element.getAttribute("days"));
                    break;
                default:
                    log.warn("unknown tumbling filter node '" + element.getNodeName() + "', skipping");
                    break;
                }
            }
        }

        // The new filter computes its window through the holidays service right away, so parsing
        // needs the spooler's application context.
        setRelativeTumblingTimeFilter(new RelativeTumblingTimeFilter(startDaysAgo, durationDays, isTrue(aFilterNode, "excludeWeekends"), isTrue(aFilterNode, "useHolidays")));
    }

    private boolean isActive(Element aXMLElement) {
        return isTrue(aXMLElement, "isActive");
    }

    private boolean isTrue(Element aXMLElement, String aAttributeName) {
        String isActiveStr = aXMLElement.getAttribute(aAttributeName);
        // Trims and ignores case, so "TRUE " is true, while "yes" or a missing attribute is false.
        return isActiveStr != null && isActiveStr.trim().equalsIgnoreCase("true");
    }

    /**
     * @return the id
     */
    public Object getID() {
        return id;
    }
    
    public void setID(String id) {
        this.id = id;
    }
    
    public Node getUserFilterNode() {
        return userFilterNode;
    }

    public void setUserFilterNode(Node newUserFilterNode) {
        this.userFilterNode = newUserFilterNode;

        // Scans only the direct children; if several are OperationList the last one wins, and if
        // none is, OL keeps its previous value. The argument must not be null.
        Node runNode = userFilterNode.getFirstChild();
        while ((runNode) != null) {
            if (runNode.getNodeName().equals("OperationList")) {
                OL = new OperationList(runNode, allowedFunctions);
            }
            runNode = runNode.getNextSibling();
        }
    }

    public void setFilterState(int State, boolean on) {
        // Example: State 3 on turns the value into value | 8, and off turns it into value & ~8.
        // Java masks shift counts to five bits, so State 32 acts like State 0.
        StateFilterValue = (on) ? (1 << State) | StateFilterValue : ~(1 << State) & StateFilterValue;
    }

    public boolean isFilterState(int State) {
        // Same shift rule: valid states are 0 to 31, and bit 31 is the sign bit of the int.
        return (StateFilterValue & (1 << State)) != 0;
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
        return StateFilterValue;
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
     * Gibt den zeitbasierten Filter an der gerade verwendet wird.
     * 
     * @return String, oder null wenn kein Filter gesetzt ist
     */
    public String getTimeFilterType() {
        // Returns the XML type string (for example "relativeSliding"), the same text
        // getElementNode writes and fromString reads.
        return (timeFilterType == TimeFilterType.NOT_SET) ? null : timeFilterType.toString();
    }

    /**
     * Setzt den zeitbasierten Filter, welcher angewendet wird.
     */
    public void setTimeFilterType(String aFilterTypeName) {
        // Null is ignored and keeps the current type; this guard matters because switching on a
        // null String in fromString would throw NullPointerException.
        if (aFilterTypeName == null)
            return;
        timeFilterType = TimeFilterType.fromString(aFilterTypeName);
    }

    public RelativeSlidingTimeFilter getRelativeSlidingTimeFilter() {
        return relativeSlidingFilter;
    }

    public void setRelativeSlidingTimeFilter(RelativeSlidingTimeFilter aFilter) {
        relativeSlidingFilter = aFilter;
    }

    public RelativeTumblingTimeFilter getRelativeTumblingTimeFilter() {
        return relativeTumblingFilter;
    }

    public void setRelativeTumblingTimeFilter(RelativeTumblingTimeFilter aFilter) {
        relativeTumblingFilter = aFilter;
    }

    public AbsoluteTimeFilter getAbsoluteTimeFilter() {
        return absoluteTimeFilter;
    }

    public void setAbsoluteTimeFilter(AbsoluteTimeFilter aFilter) {
        absoluteTimeFilter = aFilter;
    }

    private static ClientFilterHolidaysService getHolidaysService() {
        // Looks the bean up again on every call, so each tumbling update uses whatever service the
        // context holds at that moment.
        return Spooler.getSpoolerInstance().getApplicationContext().getBean(ClientFilterHolidaysService.class);
    }

    /**
     * Period to call the <code>Runnable</code>
     * returned from <code>clientFilter.getUpdateRunnable()</code>
     * @return Period in milliseconds or -1 (never update)
     */
    public long getUpdatesPeriod() {
        switch(timeFilterType) {
            // The sliding filter reads the clock on each accept, so its Runnable does nothing; the
            // period returned is just the window length.
            case RELATIVE_SLIDING: return relativeSlidingFilter.durationMs;
            // Tumbling windows are recomputed every 300000 ms (5 minutes), so a change of day
            // shows up within that time.
            case RELATIVE_TUMBLING: return 5 * 60 * 1000;
            default: return -1;
        }
    }

    /**
     * @return Runnable refreshing the time filter; does nothing if no update is needed
     * @see ClientFilter#getUpdatesPeriod()
     */
    public Runnable getUpdateRunnable() {
        switch(timeFilterType) {
        // The Runnable reads the relativeTumblingFilter field each time it runs, so a filter
        // replaced later through the setter or parsing is the one updated.
        case RELATIVE_TUMBLING: return new Runnable() {
            @Override
            public void run() {
                relativeTumblingFilter.update();
            }
        };
        default: return new Runnable() {
            @Override
            public void run() {
            }
        };
        }
    }

    @Override
    public String toString() {
        return Name;
    }

    @Override
    public int compareTo(ClientFilter aOtherFilter) {
        // Compares names case-sensitively using the other filter's toString, which is its name;
        // both names must be non-null.
        return Name.compareTo(aOtherFilter.toString());
    }

    public enum TimeFilterType {
        NOT_SET (""),
        RELATIVE_SLIDING (RELATIVE_SLIDING_TYPE),
        RELATIVE_TUMBLING (RELATIVE_TUMBLING_TYPE),
        ABSOLUTE (ABSOLUTE_TYPE);

        private final String name;

        private TimeFilterType(String aName) {
            this.name = aName;
        }

        @Override
        public String toString() {
            // Gives the XML type string instead of the constant name; NOT_SET gives the empty
            // string.
            return name;
        }

        public static TimeFilterType fromString(String aString) {
            // Any string that matches no type, including the empty string, maps to NOT_SET; a null
            // argument would throw NullPointerException in the switch.
            switch(aString) {
            case RELATIVE_SLIDING_TYPE:
                return RELATIVE_SLIDING;
            case RELATIVE_TUMBLING_TYPE:
                return RELATIVE_TUMBLING;
            case ABSOLUTE_TYPE:
                return ABSOLUTE;
            default:
                return NOT_SET;
            }
        }
    }

    public static class RelativeSlidingTimeFilter {

        public final long durationMs;

        public RelativeSlidingTimeFilter(long aDurationMs) {
            this.durationMs = aDurationMs;
        }

        boolean accept(long aTimeMs) {
            // No upper bound: with durationMs 60000 and a clock of 1000000 ms, every time from
            // 940000 on passes, future times included.
            return aTimeMs >= System.currentTimeMillis() - durationMs;
        }
    }

    public static class RelativeTumblingTimeFilter {

        public final int startDaysAgo;
        public final int durationDays;
        public final boolean excludeWeekends;
        public final boolean useHolidays;

        /**
         * Precomputed absolute window, replaced by update; accept never recomputes it, so it stays
         * fixed between updates.
         */
        private AbsoluteTimeFilter filter;

        public RelativeTumblingTimeFilter(int aStartDaysAgo, int aDurationDays, boolean aExcludeWeekends, boolean aUseHolidays) {
            this.startDaysAgo = aStartDaysAgo;
            this.durationDays = aDurationDays;
            this.excludeWeekends = aExcludeWeekends;
            this.useHolidays = aUseHolidays;

            update();
        }

        boolean accept(long aTimeMs) {
            return filter.accept(aTimeMs);
        }

        void update() {
            // Recomputes from today's date, so the window only moves when this is called, through
            // the constructor or the update Runnable.
            filter = ClientFilter.toAbsoluteTimeFilter(this);
        }
    }

    public static AbsoluteTimeFilter toAbsoluteTimeFilter (RelativeTumblingTimeFilter aTumbling) {
        ClientFilterHolidaysService holidaysService = ClientFilter.getHolidaysService();
        // from is startDaysAgo days before today, counted by the service with the weekend and
        // holiday options.
        LocalDate from = holidaysService.getDaysBefore(
                LocalDate.now(),
                aTumbling.startDaysAgo,
                aTumbling.excludeWeekends,
                aTumbling.useHolidays);
        // durationDays minus one is passed because the range includes its first day; a duration of
        // 1 gives an offset of 0 days after from.
        LocalDate to = holidaysService.getDaysAfter(
                from,
                aTumbling.durationDays - 1,
                aTumbling.excludeWeekends,
                aTumbling.useHolidays);

        // The end is one nanosecond before the next midnight; toEpochMilli truncates this to 1 ms
        // before that midnight, so the whole last day is covered.
        return new ClientFilter.AbsoluteTimeFilter(
                getEpochMillis(from.atStartOfDay()),
                getEpochMillis(to.plusDays(1).atStartOfDay().minusNanos(1)));
    }

    public static class AbsoluteTimeFilter {

        public final long startTime;
        public final long endTime;

        public AbsoluteTimeFilter(long aStartTime, long aEndTime) {
            this.startTime = aStartTime;
            this.endTime = aEndTime;
        }

        boolean accept(long aTimeMs) {
            // Both ends are inclusive; if startTime is greater than endTime, no time passes.
            return aTimeMs >= startTime && aTimeMs <= endTime;
        }
    }

    private static long getEpochMillis(LocalDateTime aDateTime) {
        // Uses the JVM default time zone, so the window's midnights follow the host's zone and its
        // daylight-saving rules.
        return aDateTime.atZone(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli();
    }
}
