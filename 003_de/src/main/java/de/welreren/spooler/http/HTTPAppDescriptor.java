/*
 * Immutable value that holds a web application's context path, the path of its WAR and a flag for
 * whether that WAR is an internal resource; the constructor sets all three and plain getters
 * return them.
 */
package de.welreren.spooler.http;

import javax.annotation.Nonnull;

/**
 * <b>Description:</b><br>
 * Describes WEB application deployed on embedded HTTP Service.
 */
public class HTTPAppDescriptor {

    private final String contextPath;

    private final String warPath;

    private final boolean isInternalResource;

    public HTTPAppDescriptor(@Nonnull final String aContextPath, @Nonnull final String aWarPath, final boolean aIsInternalResource) {

        contextPath = aContextPath;

        warPath = aWarPath;

        isInternalResource = aIsInternalResource;
    }

    @Nonnull
    public String getContextPath() {
        return contextPath;
    }

    @Nonnull
    public String getWarPath() {
        return warPath;
    }

    public boolean isInternalResource() {
        return isInternalResource;
    }
}
