package de.welreren.spooler.ws.security;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Spring Security User whose constructor passes every argument unchanged to User, taking the
 * authorities as an array; it adds no state beyond the serial version.
 */
public class OMSSpoolerUser extends User {
	private static final long serialVersionUID = 1L;

	public OMSSpoolerUser(String aUsername, String aPassword, boolean aEnabled, boolean aAccountNonExpired, boolean aCredentialsNonExpired, boolean aAccountNonLocked, GrantedAuthority[] aAuthorities) throws IllegalArgumentException {
		super(aUsername, aPassword, aEnabled, aAccountNonExpired, aCredentialsNonExpired, aAccountNonLocked, aAuthorities);		
	}
}
