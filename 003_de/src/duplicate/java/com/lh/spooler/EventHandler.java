/*
 * Keeps the spooler's list of PFEvent objects, stores it as an XML file whose root element is
 * Events, and runs one EventExecuter timer for each active event. load reads the file and hands
 * the document to parse. If the file is absent, load first writes it from the current list. parse
 * cancels every running executor, rebuilds both lists from the document and starts fresh timers.
 * addNewEvent, updateEventAt and deleteEventAt edit the list, turn it back into XML and reparse
 * it, so running executors are rebuilt from the edited list, and then write the file.
 */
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

public class EventHandler
{
	/** Standardlogger */
	private static final Logger log = Logger.getLogger("spooler.event-handler");

	/**
	 * Holds the PFEvent entries in file order, and the index-based methods below address this
	 * list; its capacity starts at 5 and grows by 5.
	 */
	Vector		Events = new Vector<>(5,5);
	/**
	 * Holds EventExecuter instances for active events only, so its indices do not line up with
	 * Events; parse cancels and clears them before rebuilding.
	 */
	Vector		ExecVector = new Vector<>(5,5);
	/**
	 * Relative to the working directory until setConfigdir prefixes the config directory.
	 */
	String		filename = "events.xml";
	SpoolerInt	spooler;
	Config		config;

	private String configdir;

	public EventHandler(SpoolerInt spooler)
	{
		config = spooler.getConfig();
		this.spooler = spooler;
		try{
			jbInit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception{}

	public void load()
	{
		File f = new File(filename);
		// If the file is missing, the current list (empty right after construction) is written
		// first as an Events root, so the parse below has a file to read.
		if (!f.exists())
			save();
		try
		{
			try
			{
				Document loaddoc = new XmlDocument(f);					// Dokument anlegen
				loaddoc.getDocumentElement().normalize();					// xml-korrekt machen
				// Only a document whose first node is named Events is parsed; otherwise the
				// running events and timers are left as they are.
				if(!loaddoc.getFirstChild().getNodeName().equals("Events"))
				{
					System.err.println(" Der erste <Tag>  ist nicht \"Events\"");					}
				else
				{
					parse(loaddoc);										// parsen
				}
			}
			catch (SAXParseException err)
			{
				System.err.println("Xml-Syntax-Fehler in Eventsdatei");
				System.err.println ("** Parsing error"
					+ ", column " + err.getColumnNumber ()
					+ ", line " + err.getLineNumber ()
					+ ", uri " + err.getSystemId ());
				System.err.println("   " + err.getMessage ());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (f.exists()) System.err.println("Die Datei \""+filename+"\" konnte ge?ffnet werden");
			else System.err.println("Die Datei \""+filename+"\" wurde nicht gefunden");
		}
	}

	public void save()
	{
		// The document is built fresh from Events on each call, so the file mirrors the in-memory
		// list; write errors are logged, not thrown.
		XmlDocument savedoc = (XmlDocument) 	getEventsDocument();
		try
		{
			savedoc.getDocumentElement().normalize();
			savedoc.write(filename);
		}catch (Exception e)
        {
            log.error(e.getMessage() ,  e);
        }
	}

	private Document createDocument()
	{
		XmlDocument doc = new XmlDocument();						// Haupt Node (document)
		Node EventsNode = doc.createElement("Events");				// Node Events dem Dokument beigefügt...
		doc.appendChild(EventsNode);
		// Event elements are appended in list order, so index i in Events becomes the i-th event
		// element on reload.
		for (int i=0;i<Events.size();i++)
		{
			PFEvent iEvent = (PFEvent)Events.elementAt(i);			// den Typ PFEvent festlegen
			EventsNode.appendChild(iEvent.getElementNode(doc));		// Event node von Element holen und NodeEvents beifügen
		}
		return doc;
	}

	private void parse(Document doc)
	{
		//alle laufenden Events beenden
		if((ExecVector!=null)&&(ExecVector.size()>0))
		{
			// Each timer is cancelled before the list is cleared; otherwise the old timers would
			// keep firing alongside the new ones.
			for(int i=0;i<ExecVector.size();i++)
			{
				EventExecuter e = (EventExecuter) ExecVector.elementAt(i);
				e.stopTimer();
			}
			ExecVector.removeAllElements();
		}
		if((Events!=null)&&(Events.size()>0))				Events.removeAllElements();
        boolean eventsUpdated=false;

        // Only direct children named event are read; text nodes and other elements are skipped.
        for (Node runNode = doc.getDocumentElement().getFirstChild(); runNode != null;runNode = runNode.getNextSibling())
		{
			if(runNode.getNodeName().equals("event"))
			{
				PFEvent event = new PFEvent("Event");
				event.setElementNode((Element)runNode);
				addEvent(event);
				
				// Inactive events stay in Events but get no executor.
				if(event.isActiv())
				{
					EventExecuter eventExc = new EventExecuter(spooler.getJobHandler()  , spooler.getEventHandler(), event);
                    // updateNextTimingDate must come before startTimer, because the timer's first
                    // run is scheduled at the date it computes; it returns true when a past timing
                    // was moved forward.
                    eventsUpdated|=eventExc.updateNextTimingDate();
					eventExc.startTimer();
					ExecVector.add(eventExc);
				}
			}
		}

        // A moved timing is written back once, after all events are read, so the file holds the
        // new start times.
        if ( eventsUpdated )
        {
            save();
        }
	}




	/**
	 * Only appends; unlike addNewEvent it neither saves the file nor starts a timer.
	 */
	public void addEvent(PFEvent newEvent)
	{
		Events.addElement(newEvent);
	}

	/**
	 * These removals edit the list only; running executors and the file change on the next reparse
	 * or save.
	 */
	public void removeEvent(PFEvent e)
	{
		Events.removeElement(e);
	}
	public void removeEvent(int index)
	{
		Events.removeElementAt(index);
	}


	public void setEventsDocument(Document newEventsDocument)
	{
		parse(newEventsDocument);
	}


	public Document getEventsDocument()
	{
		return createDocument();
	}



	/**
	 * The directory is joined without a separator, so it needs its own trailing one, e.g. "conf/"
	 * gives "conf/events.xml". Once the filename contains a separator, later calls leave it
	 * unchanged, and the call must come before load to take effect.
	 */
	public void setConfigdir(String newConfigdir)
	{
		configdir = newConfigdir;
		if (filename.indexOf(File.separator) == -1)
			filename = configdir+filename;
	}
	public String getConfigdir()
	{
		return configdir;
	}

	/**
	 * Returns a copy, so callers can iterate while the list is edited.
	 */
	public synchronized List<PFEvent> getEvents()
	{
		return new ArrayList<>(Events);
	}

	public synchronized int getEventsCount()
	{
		return Events.size();
	}

    /**
     *
     * @param aEvent PFEvent
     * @return PFEvent
     */
    public synchronized PFEvent addNewEvent(PFEvent aEvent)
	{
        if(aEvent == null)
        {
            throw new IllegalArgumentException("event can't be null");
        }
        // The period is stored as text; a non-numeric value makes parseLong throw
        // NumberFormatException.
        if(Long.parseLong(aEvent.getPeriode())<=0)
        {
            throw  new IllegalStateException("event period should be positive");
        }
		// The size before adding is the index the new event gets.
		int eventIdx=getEventsCount();
		addEvent(aEvent);
		reinitializeEvents();
		// After the reparse the list holds new PFEvent objects built from XML, so this returns
		// that rebuilt entry, not the argument.
		return (PFEvent) Events.get(eventIdx);
	}

    /**
     *
     * @param aIndex int
     * @param aEvent PFEvent
     * @return PFEvent
     */
    public synchronized PFEvent updateEventAt(int aIndex,PFEvent aEvent)
	{
		if (aIndex<0 || aIndex>= Events.size())
			throw new IllegalArgumentException("index["+aIndex+"] for event is out of bounds, valid index is [0.. "+(Events.size() -1)+"]");
        else if(aEvent == null)
        {
            throw new IllegalArgumentException("event can't be null");
        }
        else if(Long.parseLong(aEvent.getPeriode())<=0)
        {
            throw  new IllegalStateException("event period should be positive");
        }

		// Replaces in place, so the other indices stay valid.
		Events.set(aIndex,aEvent);
		reinitializeEvents();
		return (PFEvent) Events.get(aIndex);
	}

    /**
     *
     * @param aIndex int
     * @return PFEvent
     */
    public synchronized PFEvent deleteEventAt(int aIndex)
	{
		if (aIndex<0 || aIndex>= Events.size())
			throw new IllegalArgumentException("index["+aIndex+"] for event is out of bounds, valid index is [0.. "+(Events.size() -1)+"]");
		// The removed object is returned, and the events after it shift down by one index.
		PFEvent event=(PFEvent) Events.remove(aIndex);
		reinitializeEvents();
		return event;
	}

	private void reinitializeEvents()
	{
		// Round-tripping through XML rebuilds every executor with the edited settings; parse may
		// already have saved, and this save writes the file in every case.
		setEventsDocument(getEventsDocument());
		save();
	}

}
