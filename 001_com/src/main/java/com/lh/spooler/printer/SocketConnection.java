/*
 * Holds one client TCP connection to a host and port. open resolves the host, creates the socket
 * through the default SocketFactory and caches its input and output streams. close shuts the
 * input, the output and the socket, each in its own try block, so one failure is logged and does
 * not stop the others. Before open is called, the stream and socket getters return null.
 */
package com.lh.spooler.printer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

/**
 *  Client side tcp socket connection
 */
public class SocketConnection {
	
	private static Logger log = Logger.getLogger("spooler.printer.socket-connection");
	
	private final String hostName;
	private final int portNumber;
	
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	
	public SocketConnection(String hostName, int portNumber) {
		this.hostName = hostName;
		this.portNumber = portNumber;
		
	}
	
	public void open() throws Exception {
		socket = createSocket(hostName, portNumber);
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}
	
	/**
	 * Safe to call before open or more than once, because each close step skips a null field.
	 */
	public void close() {
		try {
			closeInput();
		}catch(Exception e){
			log.error("Unable to close input stream", e);
		}
		
		try {
			closeOutput();
		}catch(Exception e){
			log.error("Unable to close output stream", e);
		}
		
		try {
			closeSocket();
		}catch(Exception e){
			log.error("Unable to close connection to host " + getHostName(), e);
		}
	}
	
	private void closeInput() throws Exception {
		if(input != null) input.close();
	}
	
	private void closeOutput() throws Exception {
		if(output != null) output.close();
	}
	
	private void closeSocket() throws Exception {
		if(socket != null) socket.close();
	}
	
	private Socket createSocket(String aHostName, int aPortNumber) throws Exception {
		// Host name resolution happens here, so an unknown host fails in open and not in the
		// constructor.
		InetAddress addr = InetAddress.getByName(aHostName);
		return SocketFactory.getDefault().createSocket(addr, aPortNumber);
	}
	
	public boolean isOpen() {
		// Reports false both before open and after the socket has been closed.
		return socket != null ? !socket.isClosed() : false;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public InputStream getInput() {
		return input;
	}
	
	public OutputStream getOutput() {
		return output;
	}
	
	public int getPortNumber() {
		return portNumber;
	}
	
	public Socket getSocket() {
		return socket;
	}	
}
