/*
 * Reconciles the user service with a complete list of user descriptors, matching them by user
 * name. Unknown names are added. Known names whose password or properties differ are updated,
 * keeping their stored locator. Any stored user whose locator did not come up in this run is
 * deleted. Each change and the final counts are logged.
 */
package de.welreren.spooler.user;

import de.welreren.spooler.ObjectLocator;
import de.welreren.user.UserDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MergeUsersWizard {
	/**
	 * log facility
	 */
	public static final Logger log = Logger.getLogger("spooler.user-service.merge");
	
	public MergeUsersWizard() {
	}
	
	public void merge(UserService aService, Collection aDescriptors) throws Exception {
		int added = 0;
		int updated = 0;
		int deleted = 0;
		// Locators of every user that must survive the merge. The list is sorted and
		// binary-searched below, so the locators must be mutually Comparable, or Collections.sort
		// throws ClassCastException.
		List validLocators = new ArrayList();
		for (Iterator it = aDescriptors.iterator(); it.hasNext();) {
			UserDescriptor newDescriptor = (UserDescriptor)it.next();
			UserDescriptor oldDescriptor = aService.findByName(newDescriptor.getUserName());
			if (oldDescriptor == null) {
				validLocators.add(aService.addUser(newDescriptor));
				log.info("added: " + newDescriptor);
				added++;
				continue;
			}
			//
			// check if user descriptor are the same
			//
			boolean update = false;
			// Stored and incoming values are compared exactly as held, with no hashing or
			// normalising here.
			if ((oldDescriptor.getUserName().equals(newDescriptor.getUserName())) &&
			    (oldDescriptor.getPassword().equals(newDescriptor.getPassword()))) {
				// check if attributes are the same
				Map oldProperties = oldDescriptor.getProperties();
				Map newProperties = newDescriptor.getProperties();
				// Equal sizes plus equal values for every old key mean the properties are
				// identical. For example, old {a=1} and new {b=1} have the same size, but
				// new.get("a") is null, so the update flag is set.
				if (oldProperties.size() == newProperties.size()) {
					for (Iterator iit = oldProperties.entrySet().iterator(); iit.hasNext() && !update;) {
						Map.Entry entry = (Map.Entry)iit.next();
						if (!entry.getValue().equals(newProperties.get(entry.getKey()))) {
							update = true;
						}
					}
				}
				else {
					update = true;
				}
			}
			else {
				update = true;
			}
			if (update) {
				// The incoming descriptor takes the stored locator so that updateUser targets the
				// existing record and not a new one.
				newDescriptor.setLocator(oldDescriptor.getLocator());
				aService.updateUser(newDescriptor);
				log.info("updated: " + newDescriptor);
				updated++;
			}
			// Updated and unchanged users both keep their locator. Newly added users were recorded
			// from addUser's return value above.
			validLocators.add(oldDescriptor.getLocator());
		}
		Collections.sort(validLocators);
		// find invalid user descriptors (descriptor was not found in the list)
		for (Iterator it = aService.enumerateUsers().iterator(); it.hasNext();) {
			UserDescriptor descriptor = (UserDescriptor)it.next(); 
			ObjectLocator locator = descriptor.getLocator();
			// A negative result means the locator is absent from the sorted list. That holds for
			// every stored user whose name was not in aDescriptors, and all such users are
			// deleted.
			if (Collections.binarySearch(validLocators, locator) < 0) {
				aService.deleteUser(locator);
				log.info("deleted: " + descriptor);
				deleted++;
			}
		}
		log.info("merge complete: users added{" + added + "} updated{" + updated + "} deleted{" + deleted + "}");
	}
}
