/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use.
 */
package de.welreren.eoms.input.service.auth;

import java.util.Collections;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;

/**
 * The login to the EOMS input service. The service itself is not here: the login takes any user
 * with a name, and the user and password go on with the authentication to the calls of the
 * producer.
 */
public class InputServiceAuthenticationProvider implements AuthenticationProvider {

    public Authentication authenticate(Authentication aAuthentication) {
        String user = aAuthentication.getName();
        if (user == null || user.trim().length() == 0) {
            throw new BadCredentialsException("no user name");
        }
        return new UsernamePasswordAuthenticationToken(user, aAuthentication.getCredentials(),
            Collections.<GrantedAuthority>singletonList(new GrantedAuthorityImpl("ROLE_USER")));
    }

    public boolean supports(Class<?> aAuthentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(aAuthentication);
    }
}
