/*
 * Navigation requests keyed by an untyped navigation identifier, each returning nothing.
 */
package com.lh.spooler.command;

public interface NavigationBrokerInt
{
    void setCurrentPage(Object navigationID, int page);    
    void getNavigationData(Object navigationID);
    void setFollowTheLastPage(Object navigationID, boolean followTheLastPage);
}
