package de.welreren.io;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * The class ResourceRegistry supports dynamic change of the Classloader. In
 * principle the Handling of resources is simple, every usage of a resource:
 * imaging an ioObject is implemented with a given classloader. The ResourceRegistry
 * allows to add new URLs to a class loader, but the Classloader becomes invalid.
 * Registered classes will be notified about the changed Classloader.
 */
public class ResourceRegistry  {
	/**
	 * a list of the addtional urls (= jar files).
	 */
	private List	urls = new ArrayList();
	
	
	/**
	 * all registered listeners, if the registry was updated.
	 */
	private List	listeners = new ArrayList();

	/**
	 * the classLoader
	 */
	private ClassLoader	classLoader;


	/**
	 * @param aListener
	 */
	public void addListener(ResourceRegistryListenerInt aListener) {
		synchronized (this.listeners) {
			this.listeners.add(aListener);	
		}
	}

	
	/**
	 * put the registry in clean stage. additional urls will be removed.
	 */
	public void clear() {
		synchronized (this.urls) {
			this.urls.clear();
			// Dropping the cached loader makes the next getClassLoader build one from the current
			// URLs.
			this.classLoader = null;
		}
		// Listeners are notified outside the URL lock, so a listener can call getClassLoader
		// without blocking.
		this.fireEvent();
	}
	
	/**
	 * @param aURL
	 */	
	public void addURL(URL aURL) {
		synchronized (this.urls) {
			this.urls.add(aURL);
			this.classLoader = null;
		}
		this.fireEvent();
	}


	/**
	 * create the url class loader, which has all url's added.
	 * 
	 * @return classloader
	 */
	public synchronized ClassLoader getClassLoader() {
		synchronized (this.urls) {
			if (this.classLoader == null) {
				// With no extra URLs the registry's own loader is used; otherwise a fresh
				// URLClassLoader whose parent is that loader.
				this.classLoader = (this.urls.size() > 0
						?	new URLClassLoader((URL[]) this.urls.toArray(new URL[this.urls.size()]), this.getClass().getClassLoader())
						:	this.getClass().getClassLoader());
			}
			return this.classLoader;
		}
	}

	
	
	/**
	 * fire an event, the registry was changed 
	 */
	private void fireEvent() {
		List clone;
		synchronized (this.listeners) {
			// Notifying a copy lets listeners register or unregister during an update without
			// changing the list being walked.
			clone = new ArrayList(this.listeners);
		}
		for (Iterator iterator = clone.iterator(); iterator.hasNext();) {
			ResourceRegistryListenerInt listener = (ResourceRegistryListenerInt) iterator.next();
			listener.registryUpdated(this);
		}
	}
}
