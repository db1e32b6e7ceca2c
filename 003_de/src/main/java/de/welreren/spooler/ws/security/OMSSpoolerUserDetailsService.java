package de.welreren.spooler.ws.security;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.user.UserDescriptor;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Looks a user up by name in the spooler's user service and returns a Spring Security User with
 * the stored password, all four account flags true, and the single authority ROLE_USER. An unknown
 * name raises UsernameNotFoundException; any other failure is wrapped in
 * DataAccessResourceFailureException. setFactory must be called first.
 */
public class OMSSpoolerUserDetailsService implements UserDetailsService {

	private SpoolerFactory factory;

	public void setFactory(SpoolerFactory aFactory) {
		this.factory = aFactory;
	}

	public UserDetails loadUserByUsername(String aName) throws UsernameNotFoundException, DataAccessException {
		try {
			UserDescriptor descriptor = factory.getSpooler().getUserService().findByName(aName);
			if (descriptor == null) throw new UsernameNotFoundException("unknown oms-spooler user:"+aName);
			GrantedAuthority[] granted = new GrantedAuthority[] {new GrantedAuthorityImpl("ROLE_USER")} ;
			return new User(descriptor.getUserName(),descriptor.getPassword(),true,true,true,true,granted);
		}
		catch(UsernameNotFoundException e) {
			// Rethrown as is so the catch-all below does not turn it into a data-access failure.
			throw e;
		}
		catch(Throwable t) {
			throw new DataAccessResourceFailureException("can not load user from spooler",t);
		}
	}
}
