package com.lh.spooler;

import com.lh.util.XmlDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * Loads, saves and schedules the event definitions.
 */
public class EventHandler {

	private static final Logger log = Logger.getLogger("spooler.event-handler");
	/**
	 * Events holds the definitions, and ExecVector holds the running executors for the active ones
	 * only.
	 */
	Vector Events = new Vector<PFEvent>(5, 5);
	Vector ExecVector = new Vector<EventExecuter>(5, 5);
	String filename = "events.xml";
	SpoolerInt spooler;
	Config config;
	private String configdir;

	/**Construktor
	 */
	public EventHandler(SpoolerInt spooler) {

		config = spooler.getConfig();
		this.spooler = spooler;

		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
	}

	/**Diese Methode ladet die Datei mit den zutestenden Bedingungen
	 */
	public void load() {

		XmlDocument loaddoc;

		File f = new File(filename);

		// Creates the file from the current list, possibly empty, so the parse below has something
		// to read.
		if (!f.exists()) {
			save();
		}

		try {
			try {

				loaddoc = new XmlDocument(f);
				loaddoc.getDocumentElement().normalize();

				// The root must be Events, otherwise nothing is parsed and the existing timers
				// keep running.
				if (!loaddoc.getFirstChild().getNodeName().equals("Events")) {
					System.err.println(" Der erste <Tag>  ist nicht \"Events\"");
				} else {
					// alles ok, kann geparsed werden
					parse(loaddoc);
				}

			} catch (SAXParseException err) {
				System.err.println("Xml-Syntax-Fehler in Eventsdatei");
				System.err.println("** Parsing error, column " + err.getColumnNumber() + ", line " + err.getLineNumber() + ", uri " + err.getSystemId());
				System.err.println("   " + err.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (f.exists()) {
				// This message is reached whenever the file exists but loading failed.
				System.err.println("Die Datei \"" + filename + "\" konnte ge?ffnet werden");
			} else {
				System.err.println("Die Datei \"" + filename + "\" wurde nicht gefunden");
			}
		}
	}

	/**Mit Hilfe dieser Methode werden die Events als XML in die Datei
	 *<b>events.xml</b> gespeichert.
	 */
	public void save() {

		Document savedoc;

		savedoc = (XmlDocument) getEventsDocument();
		try {
			savedoc.getDocumentElement().normalize();
			((XmlDocument) savedoc).write(filename);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/** Diese Methode erzeugt ein aus den einzelnen Events bestehendes Dokument
	 *@return org.w3c.dom.Document
	 */
	private Document createDocument() {

		PFEvent iEvent;

		XmlDocument doc = new XmlDocument();

		Node EventsNode = doc.createElement("Events");
		doc.appendChild(EventsNode);

		for (int i = 0; i < Events.size(); i++) {
			iEvent = (PFEvent) Events.elementAt(i);
			EventsNode.appendChild(iEvent.getElementNode(doc));
		}
		return doc;
	}

	private void parse(Document doc) {

		// All running timers are stopped before the list is rebuilt, so no executor for a replaced
		// event keeps deleting jobs.
		if (ExecVector != null && ExecVector.size() > 0) {
			for (int i = 0; i < ExecVector.size(); i++) {
				EventExecuter e = (EventExecuter) ExecVector.elementAt(i);
				e.stopTimer();
			}
			ExecVector.removeAllElements();
		}

		if (Events != null && Events.size() > 0) {
			Events.removeAllElements();
		}
		boolean eventsUpdated = false;

		// parsen des Dokumentes
		for (Node runNode = doc.getDocumentElement().getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
			if (runNode.getNodeName().equals("event")) {
				PFEvent event = new PFEvent("Event");
				event.setElementNode((Element) runNode);
				addEvent(event);
				if (event.isActiv()) {
					// Every executor uses the handler that the spooler returns, which is expected
					// to be this instance, so that runs save the current list.
					EventExecuter eventExc = new EventExecuter(spooler.getJobHandler(), spooler.getEventHandler(), event);
					eventsUpdated |= eventExc.updateNextTimingDate();
					eventExc.startTimer();
					ExecVector.add(eventExc);
				}
			}
		}

		// Next times that lay in the past and were moved forward are saved at once, so a restart
		// does not redo this.
		if (eventsUpdated) {
			save();
		}
	}

	/**Mit Hilfe dieser Methode wird ein neues Event hinzugefuegt.
	 */
	public void addEvent(PFEvent newEvent) {
		Events.addElement(newEvent);
	}

	/**Entfernt das Event e aus der Liste.
	 */
	public void removeEvent(PFEvent e) {
		Events.removeElement(e);
	}

	/**Entfernt das Event an der Position index aus der Liste.
	 */
	public void removeEvent(int index) {
		Events.removeElementAt(index);
	}

	/**Analyse des Event-Dokuments.
	 * Mit Hilfe dieser Methode koennen vorhandene Ereignisse geladen
	 * bzw. eine neue Liste mit Events erstellt werden.
	 */
	public void setEventsDocument(Document newEventsDocument) {
		parse(newEventsDocument);
	}

	/**Es werden alle Events und ihre Parameter als XML-Dokument geliefert.
	 * @return org.w3c.dom.Document
	 * @see #createDocument
	 */
	public Document getEventsDocument() {
		return createDocument();
	}

	/**Diese Methode definiert den Ordner, in dem die Events-Datei liegt.
	 * Der Ordner wird dem Dateinamen nur vorangestellt, solange dieser noch keinen Pfad enthaelt.
	 * @param newConfigdir String
	 */
	public void setConfigdir(String newConfigdir) {
		configdir = newConfigdir;
		// The directory is prefixed only once. configdir must end with a separator, and a later
		// call with another directory has no effect.
		if (filename.indexOf(File.separator) == -1) {
			filename = configdir + filename;
		}
	}

	/**Liefert den Ordner, in dem die Events-Datei liegt.
	 * @return String
	 */
	public String getConfigdir() {
		return configdir;
	}

	public synchronized List<PFEvent> getEvents() {
		return new ArrayList<PFEvent>(Events);
	}

	public synchronized int getEventsCount() {
		return Events.size();
	}

	public synchronized PFEvent addNewEvent(PFEvent aEvent) {
		if (aEvent == null) {
			throw new IllegalArgumentException("event can't be null");
		}
		// The period is checked only here. An event loaded from file with a period of 0 or less
		// reaches the timer unchecked.
		if (Long.parseLong(aEvent.getPeriode()) <= 0) {
			throw new IllegalStateException("event period should be positive");
		}
		int eventIdx = getEventsCount();
		addEvent(aEvent);
		reinitializeEvents();
		// The event is returned from the list rebuilt by the reparse, so it is a new object, not
		// the one passed in.
		return (PFEvent) Events.get(eventIdx);
	}

	public synchronized PFEvent updateEventAt(int aIndex, PFEvent aEvent) {
		if (aIndex >= 0 && aIndex < Events.size()) {
			if (aEvent == null) {
				throw new IllegalArgumentException("event can't be null");
			}
			if (Long.parseLong(aEvent.getPeriode()) <= 0) {
				throw new IllegalStateException("event period should be positive");
			}
			Events.set(aIndex, aEvent);
			reinitializeEvents();
			return (PFEvent) Events.get(aIndex);
		} else {
			throw new IllegalArgumentException("index[" + aIndex + "] for event is out of bounds, valid index is [0.. " + (Events.size() - 1) + "]");
		}
	}

	public synchronized PFEvent deleteEventAt(int aIndex) {
		if (aIndex >= 0 && aIndex < Events.size()) {
			PFEvent event = (PFEvent) Events.remove(aIndex);
			reinitializeEvents();
			return event;
		} else {
			throw new IllegalArgumentException("index[" + aIndex + "] for event is out of bounds, valid index is [0.. " + (Events.size() - 1) + "]");
		}
	}

	/**
	 * Round trip: the list is serialized, reparsed to restart the timers with fresh executors, and
	 * then written to file.
	 */
	private void reinitializeEvents() {
		setEventsDocument(getEventsDocument());
		save();
	}
	
}
