package de.welreren.io;

/**
 * every client, which uses ressources has to implement the interface ResourceRegistryListenerInt.
 * This makes it possible to dynamically change the Classloader by updating the ressourcelist. 
 */
public interface ResourceRegistryListenerInt {
	/**
	 * @param aRegistry
	 */
	public void registryUpdated(ResourceRegistry aRegistry);
	
}
