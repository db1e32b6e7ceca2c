/*
 * Holds the configured servers and picks the one that matches a client's MAC and IP address. When
 * the list is empty, it falls back to an initialized default. It also reports overall health and
 * builds a check text from all entries.
 */
package de.welreren.spooler.xdevnull;

import java.util.ArrayList;

/*
 * Informationen über konfigurierte Server
 */
public class Servers extends ArrayList<Server> 
{
	public static final long serialVersionUID = 1L;

    /* Default-Einstellungen, falls keine Server konfiguriert sind ! */
    private Server defaultServer = new Server();

    /**
     * Returns the first matching entry in list order. An empty MAC or IP on an entry acts as a
     * wildcard, so an entry with neither one matches every client.
     */
    public Server findServer(StringBuffer aAddressMAC, StringBuffer aAddressIP)
    {
        // init() runs on every call with an empty list, before the default is handed out.
        if (size() == 0)
        {
            defaultServer.init();       // initialisiert defaultServer mit den Default-Werten!
            return defaultServer;
        }
         // MAC falls konfiguriert hat Vorrang vor IP!
        for (int i=0; i<size(); i++)
        {
            Server server = get(i);
            if ( server.getAddressMAC().length() > 0 )
            {
                if ( server.getAddressMAC().equals(aAddressMAC) )
                {
                    if ( server.getAddressIP().length() <= 0 )
                        return get(i);
                    else if ( server.getAddressIP().equals(aAddressIP) )
                        return get(i);
                }
            }
            else if ( server.getAddressIP().length() <= 0 )
                return get(i);
            else if ( server.getAddressIP().equals(aAddressIP) )
                return get(i);
        }
        // A non-empty list with no match yields null, unlike the empty-list case.
        return null;
    }

    StringBuffer buildCheckString()
    {
        StringBuffer returnStringBuffer = new StringBuffer();
        if (size() > 0)
        {
            returnStringBuffer.append("+SERVERS\n");
            for (int i=0; i<size(); i++)
                returnStringBuffer.append(get(i).buildCheckString());
            returnStringBuffer.append("-SERVERS\n");
        }
        return returnStringBuffer;
    }

    /**
     * True if no servers are configured or at least one reports OK.
     */
    public boolean isServerOK()
    {
        if (size() == 0)
            return true;

        for (int i=0; i<size(); i++)
        {
            Server server = get(i);
            if (server.isServerOK())
                return true;
        }

        return false;
    }

    /**
     * Each entry and the default are replaced by their clone() results in the copy.
     */
    @Override
	public Servers clone()
    {
        Servers servers = new Servers();
        servers.defaultServer = defaultServer.clone();
        for (int i=0; i<size(); i++)
            servers.add(get(i).clone());
        return servers;
    }
}
