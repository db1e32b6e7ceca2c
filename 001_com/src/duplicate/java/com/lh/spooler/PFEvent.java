/*
 * Scheduled event definition that is turned to and from an XML "event" element. It holds an active
 * flag, a next start time, a period and a time-to-live, each with a minute/hour/day unit, and a
 * Recognition subtree of filter operations. The constructor builds a default recognition tree with
 * an AND operator and sets the next start one hour ahead. getElementNode writes the fields as
 * child elements, and setElementNode reads the same element names back. Units are stored as
 * indexes into typeArr and written as its letters.
 */
package com.lh.spooler;

import com.lh.util.XmlDocument;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class PFEvent {
	private String eventName;

	private boolean activ = true;

	public final static int Typ_minute = 0;

	public final static int Typ_hour = 1;

	public final static int Typ_day = 2;

	/**
	 * Indexed by the Typ_ constants, so index 0 is "m", 1 is "h" and 2 is "d". getElementNode uses
	 * a stored unit index directly as an array index.
	 */
	public static String[] typeArr = { "m", "h", "d" };

	int day = 1;

	int hour = 1;

	int minute = 1;

	private String nextTiming;

	private Node recognitionNode;

	/**
	 * Filled with one IS_Function and one RegExp_Function in jbInit.
	 */
	Vector allowedFunctions = new Vector(4, 1);

	private boolean recognitionActiv = false;

	public final static String DATE_FORMAT_KEY = "dd.MM.yy HH:mm";
	/**
	 * One formatter instance per event; it formats nextTiming in the DATE_FORMAT_KEY pattern.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_KEY);

	private String periode = "1";

	/**
	 * Defaults to 2, which is Typ_day, the same as timeToLifeType.
	 */
	int periodeType = 2;

	private String timeToLife = "1";

	private int timeToLifeType = 2;

	public PFEvent(String EventName) {
		this.eventName = EventName;
		// Exceptions from jbInit are printed and swallowed, so the event can exist without a
		// recognition node or a next start.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The recognition tree is built in a fresh XmlDocument owned by this event. getElementNode
	 * later imports it into the target document.
	 */
	private void jbInit() throws Exception {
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
		setRecognitionNode(rNode);

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// The next start is the current time plus one hour, formatted to minute precision.
		c.add(Calendar.HOUR, 1);
		nextTiming = sdf.format(c.getTime());

	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String newEventName) {
		this.eventName = newEventName;
	}

	public void setActiv(boolean newActiv) {
		this.activ = newActiv;
	}

	public boolean isActiv() {
		return activ;
	}

	public String toString() {
		return eventName;
	}

	/**
	 * The stored recognition node is deep-cloned before its "activ" attribute is set, so the held
	 * tree is not changed. The clone is then imported because it belongs to a different document
	 * than doc.
	 */
	public Node getElementNode(XmlDocument doc) {
		Element eventElement = doc.createElement("event");
		eventElement.appendChild(XmlDocument.createNode(doc, "name", eventName));
		eventElement.setAttribute("activ", String.valueOf(this.activ));
		eventElement.appendChild(XmlDocument.createNode(doc, "next_start", nextTiming));
		Element periodeEle = (Element) XmlDocument.createNode(doc, "periode", periode);
		periodeEle.setAttribute("type", typeArr[periodeType]);
		eventElement.appendChild(periodeEle);

		Element timeToLifeEle = (Element) XmlDocument.createNode(doc, "timeToLife", timeToLife);
		timeToLifeEle.setAttribute("type", typeArr[timeToLifeType]);
		eventElement.appendChild(timeToLifeEle);

		Element recNode = (Element) recognitionNode.cloneNode(true);
		recNode.setAttribute("activ", String.valueOf(recognitionActiv));
		Node importNode = doc.importNode(recNode, true);
		eventElement.appendChild(importNode);

		return eventElement;
	}

	public void setElementNode(Element newElementNode) {
		// A missing attribute is an empty string under DOM getAttribute, so it reads as inactive.
		this.activ = "true".equalsIgnoreCase(newElementNode.getAttribute("activ"));

		// Children are matched by element name, ignoring case, and unknown names are skipped. Each
		// text value is trimmed, and a unit attribute other than "m" or "h" becomes day.
		for (Element runNode = (Element) newElementNode.getFirstChild(); runNode != null; runNode = (Element) runNode.getNextSibling()) {
			if (runNode.getNodeName().equalsIgnoreCase("name")) {
				eventName = runNode.getFirstChild().getNodeValue().toString().trim();
			} else if (runNode.getNodeName().equalsIgnoreCase("next_start")) {
				nextTiming = runNode.getFirstChild().getNodeValue().toString().trim();
			} else if (runNode.getNodeName().equalsIgnoreCase("periode")) {
				periode = runNode.getFirstChild().getNodeValue().toString().trim();
				periodeType = checkType(runNode.getAttribute("type"));
			} else if (runNode.getNodeName().equalsIgnoreCase("timeToLife")) {
				timeToLife = runNode.getFirstChild().getNodeValue().toString().trim();
				timeToLifeType = checkType(runNode.getAttribute("type"));
			} else if (runNode.getNodeName().equalsIgnoreCase("Recognition")) {
				// Keeps a reference to the node from the parsed document; the node is not copied.
				setRecognitionNode(runNode);
				String activStr = runNode.getAttribute("activ");
				recognitionActiv = activStr != null && activStr.equalsIgnoreCase("true") ? true : false;
			}
		}

	}

	public void setNextTiming(String newNextTiming) {
		this.nextTiming = newNextTiming;
	}

	public String getNextTiming() {
		return nextTiming;
	}

	/**
	 * Checks day, then hour, then minute, and picks the first one that is non-zero. With the
	 * defaults of 1 the result is Typ_day, and when all are zero it also falls back to Typ_day.
	 */
	public int getTimingState() {
		int timingState = Typ_day;
		if (day != 0) {
			timingState = Typ_day;
		} else if (hour != 0) {
			timingState = Typ_hour;
		} else if (minute != 0) {
			timingState = Typ_minute;
		}
		return timingState;
	}

	public void setTimeToLifeType(int newTimeToLifeType) {
		this.timeToLifeType = newTimeToLifeType;
	}

	public int getTimeToLifeType() {
		return timeToLifeType;
	}

	public Node getRecognitionNode() {
		return recognitionNode;
	}

	public void setRecognitionNode(Node newRecognitionNode) {
		this.recognitionNode = newRecognitionNode;
	}

	public void setRecognitionActiv(boolean recognitionActiv) {
		this.recognitionActiv = recognitionActiv;
	}

	public boolean isRecognitionActiv() {
		return recognitionActiv;
	}

	public String getPeriode() {
		return periode;
	}

	public void setPeriode(String periode) {
		this.periode = periode;
	}

	public int getPeriodeType() {
		return periodeType;
	}

	public void setPeriodeType(int periodeType) {
		this.periodeType = periodeType;
	}

	public String getTimeToLife() {
		return timeToLife;
	}

	public void setTimeToLife(String timeToLife) {
		this.timeToLife = timeToLife;
	}

	/**
	 * Matching ignores case. Any other string, including an empty attribute, maps to Typ_day.
	 */
	private int checkType(String typestr) {
		if (typestr.equalsIgnoreCase("m"))
			return PFEvent.Typ_minute;
		else if (typestr.equalsIgnoreCase("h"))
			return PFEvent.Typ_hour;
		else
			return PFEvent.Typ_day;
	}
}
