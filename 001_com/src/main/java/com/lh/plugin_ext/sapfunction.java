/*
 * Static pass-throughs to XOMSCom: getConnectionIndex resolves a SAP id to a connection index,
 * getSAPfunction fetches a function list with that index, and executeSAPfunction runs the list.
 */
package com.lh.plugin_ext;

import com.lh.xom.XOMSCom;

import java.util.ArrayList;

public  class sapfunction
{

	public sapfunction()
	{
		
	}
	
	public static short getConnectionIndex(String SAP_ID)
	{
		return XOMSCom.get_sapconnect(SAP_ID);
	}
	
	public static ArrayList getSAPfunction(String functionName, short connectionIndex)
	{
		return XOMSCom.get_sapfunction(functionName, connectionIndex);
	}
	
	public static void executeSAPfunction(ArrayList func, short connectionIndex)
	{
		XOMSCom.exe_sapfunction(func);
	}
}
