package de.welreren.spooler.ws.security;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.security.SecurityService;
import de.welreren.user.UserDescriptor;

import java.util.Collection;
import java.util.Iterator;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;

/**
 * OMS role voter.
 * <pre>
 * Attributes:
 *  rolePrefix (set)
 *   prefix attached to the spooler role to match authority e.g. viewer -> ROLE_VIEWER 
 *   default value is ROLE_.
 *  userSuffix (set)
 *   suffix attached to the user role to match user-attribute
 *   default value is USER -> rolePrefix + userSuffix
 *   
 * Factory:
 *  factory (set)
 *   spooler-factory to get access to spooler resources
 *   
 * Remarks:
 *  - we are using spooler user-group functionality to extend standard authority-list
 * 
 * </pre>
 *
 */
public class OMSSpoolerRoleVoter implements AccessDecisionVoter {

	private String rolePrefix = "ROLE_";
	private String userSuffix = "USER";
	private String userAttribute;
  
  private SpoolerFactory factory;

  public void setRolePrefix(String aRolePrefix) {
  	rolePrefix = aRolePrefix;
  }

  public void setUserSuffix(String aUserSuffix) {
  	userSuffix = aUserSuffix;
  }


  public void setFactory(SpoolerFactory aFactory) {
  	factory = aFactory;
  }

  private String getRolePrefix() {
  	return rolePrefix;
  }

  /**
   * Built lazily and cached, so setting the prefix or suffix after the first vote has no effect
   * here.
   */
  private String getUserAttribute() {
  	if (userAttribute == null) {
  		userAttribute = rolePrefix + userSuffix;
  	}
  	return userAttribute;
  }

  /** 
   * Return true if we are able to process the config attribute.
   */
  public boolean supports(ConfigAttribute aAttribute) {
  	// Only attributes carrying the role prefix are handled; other voters decide the rest.
  	if (aAttribute.getAttribute() != null && 
  			aAttribute.getAttribute().startsWith(getRolePrefix())) { 
  			return true;
  	}
  	return false;
  }
  
  /**
	 * Return true if we are able to process the secured object class.
	 */
  public boolean supports(Class clazz) {
  	return true;
  }

  /**
   * Vote for access to the secured object.
   * 
	 * Return:
	 * 		1 if the user attribute or a granted role-attribute is present,
	 *      -1 if role-attributes are present but none is granted,
	 *      0 otherwise
   */
  public int vote(Authentication aAuthentication, Object aObject, Collection<ConfigAttribute> aConfig) {
  	int result = ACCESS_ABSTAIN;
  	UserDescriptor user = getUserDescriptor(aAuthentication);  		  	  		  	
  	if (user != null) {
  		Iterator iter = aConfig.iterator();
  		while (iter.hasNext()) {
  			ConfigAttribute attribute = (ConfigAttribute) iter.next();
  			if (supports(attribute)) {
  				// A supported attribute switches the default to deny, so access is denied unless
  				// some attribute grants it.
  				result = ACCESS_DENIED;
  				String attributeValue = attribute.getAttribute();
  				if (attributeValue.equals(getUserAttribute())) { 
  					result =ACCESS_GRANTED;
  					break;
  				}
  				// The prefix is removed and the rest lower-cased to form the spooler role key, for
  				// example ROLE_VIEWER becomes viewer.
  				String key = attributeValue.substring(getRolePrefix().length()).toLowerCase();
  				if (user.isGranted(key)) {
  					result = ACCESS_GRANTED;
  					break;
  				}  				
  			}
  		}  		
  	}
  	return result;
  }

  private UserDescriptor getUserDescriptor(Authentication aAuthentication) {
  	try {
  		// Any lookup failure, such as a missing factory or a null principal, is swallowed and
  		// treated as no user.
  		return factory.getSpooler().getUserService().findByName(aAuthentication.getPrincipal().toString());
    }	catch (Throwable t) {
    }
  	return null;
  }

  private SecurityService getSpoolerSecurityService() {
    return factory.getSpooler().getSecurityService();
  }
}
