/*
 * Gathers facts about the local machine: the operating system name, the IP addresses and host
 * names of all network interfaces, and a MAC list. These are stored in static fields and
 * configured server values are matched against them. The facts are gathered lazily by determine on
 * the first call to check or toString. They are then cached in static state shared by every caller
 * until init clears the flag. check applies each non-empty requested value as a filter, so one
 * mismatch rejects the server.
 */
package de.welreren.spooler.xdevnull;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ServerInfo {
	
	/**
	 * Cache flag: while it is true, check and toString reuse the lists without querying the
	 * network interfaces again.
	 */
	private static boolean HAS_DETERMINED = false; 

	private static List<String> IP_ADDRESSES = new ArrayList<String>();
	private static List<String> MAC_ADDRESSES = new ArrayList<String>();
	private static List<String> HOSTNAMES = new ArrayList<String>();
	/**
	 * Holds the os.name property, or an empty string when that property is missing.
	 */
	private static String PLATFORM = new String();
	
	/**
	 * Replaces the lists with new ones and clears the flag, so the next check or toString gathers
	 * everything afresh.
	 */
	public static void init(){
		HAS_DETERMINED = false;
		IP_ADDRESSES = new ArrayList<String>();
		MAC_ADDRESSES = new ArrayList<String>();
		HOSTNAMES = new ArrayList<String>();
		PLATFORM = new String();
	}
	/**
	 * System.getProperty returns null for a missing key; an empty string is used instead, so
	 * toString never prints "null".
	 */
	private static String getPlatForm(){
		String platForm = System.getProperty("os.name");
		if ( platForm==null ){platForm = "";}
		return platForm;
	}
	/**
	 * Returns null if querying the interfaces throws, and an empty list when the enumeration is
	 * null.
	 */
	private static List<NetworkInterface> getNetworkInterfaces() {
		List<NetworkInterface> networkInterfaceList = new ArrayList<NetworkInterface>();
		Enumeration<NetworkInterface> networkInterfaces;
		try {
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (Exception e) {
			return null;
		}
		if (networkInterfaces != null) {
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				networkInterfaceList.add(networkInterface);
			}
		}
		return networkInterfaceList;
	}
	/**
	 * Flattens the addresses of every interface into one list, IPv4 and IPv6 alike.
	 */
	private static List<InetAddress> getInetAddresses() {
		List<InetAddress> inetAddresses = new ArrayList<InetAddress>();
		for (NetworkInterface networkInterface : getNetworkInterfaces()) {
			inetAddresses.addAll(getInetAddresses(networkInterface));
		}
		return inetAddresses;
	}
	private static List<InetAddress> getInetAddresses(final NetworkInterface aNetworkInterface) {
		List<InetAddress> inetAddresses = new ArrayList<InetAddress>();
		Enumeration<InetAddress> inetAddressesEnum = aNetworkInterface.getInetAddresses();
		if (inetAddressesEnum != null) {
			while (inetAddressesEnum.hasMoreElements()) {
				InetAddress inetAddress = inetAddressesEnum.nextElement();
				inetAddresses.add(inetAddress);
			}
		}
		return inetAddresses;
	}
	/**
	 * check compares configured IP text with these strings exactly, so a configured address must
	 * use the same notation that getHostAddress prints.
	 */
	private static List<String> getInetAddressesAsStrings() {
		List<String> inetAddressStrings = new ArrayList<String>();
		for (InetAddress inetAddress : getInetAddresses()) {
			inetAddressStrings.add(inetAddress.getHostAddress());
		}
		return inetAddressStrings;
	}
	/**
	 * Adds two names per address, canonical and plain, so duplicates are expected.
	 * getCanonicalHostName can trigger a reverse name lookup for each address, so the first
	 * determine may be slow.
	 */
	private static List<String> getHostNames() {
		List<InetAddress> inetAddresses = getInetAddresses();
		List<String> hostNames = new ArrayList<String>();
		for (InetAddress inetAddress : inetAddresses) {
			hostNames.addAll(getHostNames(inetAddress));
		}
		return hostNames;
	}
	private static List<String> getHostNames(final InetAddress aInetAddress) {
		List<String> hostNames = new ArrayList<String>();
		hostNames.add(aInetAddress.getCanonicalHostName());
		hostNames.add(aInetAddress.getHostName());
		return hostNames;
	}
	/**
	 * Returns null as soon as one interface has no MAC. With getMACAddress below, that means null
	 * whenever any interface exists, and an empty list when there are none.
	 */
	private static List<String> getMACAddresses() {
		List<String> macAddresses = new ArrayList<String>();
		for (NetworkInterface networkInterface : getNetworkInterfaces()) {
			if ( getMACAddress(networkInterface)==null ){
				return null;
			}
			macAddresses.add(getMACAddress(networkInterface));
		}
		return macAddresses;
	}
	// MAC addresses are not determined; null disables the MAC check
	private static String getMACAddress(final NetworkInterface aNetworkInterface) {
		return null;
	}
	/**
	 * Calls init first so a rerun starts from empty lists. The flag is set only after every list
	 * has been filled, and the method always returns true.
	 */
	private static boolean determine(){
		init();
		PLATFORM = getPlatForm();
		HOSTNAMES = getHostNames();
		IP_ADDRESSES = getInetAddressesAsStrings();
		MAC_ADDRESSES = getMACAddresses();
		HAS_DETERMINED = true;
		return true;
	}
	public static boolean check(final StringBuffer aAddressIP,final StringBuffer aAddressMAC,final StringBuffer aHostName,final StringBuffer aPlatform){
		if ( !HAS_DETERMINED ){
			determine();
		}
		if ( aAddressMAC.length()>0 && MAC_ADDRESSES!=null ){
			boolean hasFound = false;
			for (String macAddress : MAC_ADDRESSES) {
				if ( aAddressMAC.toString().equals(macAddress) ){
					hasFound = true;
					break;
				}
			}
			if ( hasFound==false ){
				return false;
			}
		}
		if ( aAddressIP.length()>0 ){
			boolean hasFound = false;
			for (String ipAddress : IP_ADDRESSES) {
				if ( aAddressIP.toString().equals(ipAddress) ){
					hasFound = true;
					break;
				}
			}
			if ( hasFound==false ){
				return false;
			}
		}
		if ( aHostName.length()>0 ){
			boolean hasFound = false;
			for (String hostName : HOSTNAMES) {
				if ( aHostName.toString().equals(hostName) ){
					hasFound = true;
					break;
				}
			}
			if ( hasFound==false ){
				return false;
			}
		}
		return true;
	}
	@Override
	public String toString(){
		if ( !HAS_DETERMINED ){
			determine();
		}
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("platform: "+PLATFORM+"\\n");
		returnStringBuffer.append("hostnames:\\n");
		for (int i=0;i<HOSTNAMES.size();i++){
			returnStringBuffer.append(HOSTNAMES.get(i)+"\\n");
		}
		returnStringBuffer.append("IPs:\\n");
		for (int i=0;i<IP_ADDRESSES.size();i++){
			returnStringBuffer.append(IP_ADDRESSES.get(i)+"\\n");
		}
		returnStringBuffer.append("MACs:\\n");
		// A null MAC list prints only an empty entry after the heading.
		if ( MAC_ADDRESSES==null ){
			returnStringBuffer.append("\\n");
		}
		else{
			for (int i=0;i<MAC_ADDRESSES.size();i++){
				returnStringBuffer.append(MAC_ADDRESSES.get(i)+"\\n");
			}
		}
		return returnStringBuffer.toString();
	}
}
