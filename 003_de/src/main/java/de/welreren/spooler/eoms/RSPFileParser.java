/*
 * Reads a response file line by line and returns its lines as an array in file order. A line
 * starting with "^field " in any case loses that prefix, and it is dropped when what remains is
 * "status" or "message". Other lines are kept as they are. For example "^FIELD Name" yields
 * "Name", "^field Status" yields nothing, and "plain" stays "plain".
 */
package de.welreren.spooler.eoms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class RSPFileParser
{
    public static final String FILE_NAME = "jetform.rsp";

    public static final String FIELD = "^field ";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";

    public RSPFileParser()
    {
        super();
    }

    public String[] parse(File aFile) throws Exception
    {
        List result = new ArrayList();
        BufferedReader reader = null;
        try
        {
            // FileReader decodes the file with the platform's default charset.
            reader = new BufferedReader(new FileReader(aFile));
            String next;
            while ((next = reader.readLine()) != null)
            {
                addToResult(result, next);
            }
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }

    /**
     * Write all variables but not status and message.
     */
    private void addToResult(List aResultList, String aString)
    {
        String string = aString.toLowerCase();
        if (string.startsWith(FIELD))
        {
            // The prefix is cut from the original line, so the field name keeps its case.
            String s = aString.substring(FIELD.length());
            if (!s.equalsIgnoreCase(STATUS) && !s.equalsIgnoreCase(MESSAGE))
            {
                aResultList.add(s);
            }
        }
        else
        {
            aResultList.add(aString);
        }
    }
}
