/*
 * Accepts TCP connections on the configured port one at a time and serves each one in the loop.
 * Each request is a length-prefixed message that must end with a NUL byte. Each reply is a
 * one-byte handshake and then a length-prefixed status string. Only the "-start" option is
 * handled: its parameters are checked for underscores, and shared XOMSCom thread flags decide the
 * reply and whether a start is done. The start itself, XOMSCom.startOMS, runs only after the
 * client socket is closed. Flag 2 stays set while this thread runs.
 */
package com.lh.xom;

import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.XOMSUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Manages TCP Socket Connections from SNAP.
 */
public class XOMSCom30 extends Thread {

    private final int port;

    public XOMSCom30(int aPort) {
        port = aPort;
    }

    public void run() {

        XOMSX.doLog("#xomscom30 started");

        // XOMSComStopStart reads flag 2 to decide whether a new XOMSCom30 has to be started.
        XOMSCom.setThreadFlags(2, true);

        ServerSocket scs = null;
        try {
            // The backlog is 50 and the socket is bound to XOMSCom.getAddress(). If this fails,
            // the outer catch logs the error and the thread ends.
            scs = new ServerSocket(port, 50, XOMSCom.getAddress());
            boolean startoms = false;

            while (true) {

                // A fresh 2048-byte queue is made for each connection, so its size also caps the
                // accepted message length.
                StringQueue sb = new StringQueue(2048); // a Text Message

                // Reset Connection
                Socket client = null;
                DataInputStream inpu = null;
                DataOutputStream outpu = null;

                // Reset Messagetuple
                startoms = false;
                String e4 = "";
                String mandante4 = "";
                try {

                    client = scs.accept();
                    inpu = new DataInputStream(new BufferedInputStream(client.getInputStream()));
                    outpu = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));

                    // read the command & parameter from the client
                    int i = inpu.readInt();
                    // A length of zero, a negative length, or one larger than the buffer is
                    // refused. For example, 3000 against 2048 raises an IOException, which is
                    // logged and then followed by a 500 ms pause.
                    byte[] buffer = sb.getBytes();
                    if (i < 1 || i > buffer.length) {
                        throw new IOException("Invalid message length: " + i);
                    }
                    // The i bytes are read into the array from sb.getBytes(), and setLength(i)
                    // then limits the message to those bytes.
                    inpu.readFully(buffer, 0, i);
                    sb.setLength(i);

                    if (sb.charAt(sb.length() - 1) != '\0') {
                        // Handshake failed
                        outpu.write(2);
                    } else {

                        // Handshake successful
                        outpu.write(0);
                        outpu.flush();

                        // extract SysNam, Mandant from the recieved String
                        String[] cmdarray = sb.split('\n');

                        String status;
                        mandante4 = "default";
                        startoms = false;
                        // The message lines are read as: [1] option, [2] the start parameter e4,
                        // and an optional [3] mandant, which defaults to "default".
                        if (cmdarray.length < 3) {
                            status = "1 " + XOMSUtil.toSAPEscapedState(XOMSCom.getOMSName() + "cannot Start, missing Parameter!");

                        } else if (cmdarray[1].startsWith("-start")) {

                            try {
                                e4 = cmdarray[2];
                                // The leading '#' lets the catch below strip the
                                // "java.lang.Exception: " prefix, so the reply begins with "1 ".
                                String message = "#1 " + XOMSUtil.toSAPEscapedState(XOMSCom.getOMSName() + "cannot Start, invalid Parameter: ");

                                // i is reused here as a search index. e4 needs at least two
                                // underscores: "A_B_C" finds '_' at 1 and then at 3 and passes,
                                // while "A_B" fails the second check.
                                if ((i = e4.indexOf('_')) < 0) {
                                    throw new Exception(message + e4);
                                }
                                if ((e4.indexOf('_', ++i)) < 0) {
                                    throw new Exception(message + e4);
                                }

                                if (cmdarray.length > 3) {
                                    mandante4 = cmdarray[3];
                                    if (mandante4.indexOf('_') < 0) {
                                        throw new Exception(message + mandante4);
                                    }
                                }

                                // Flag 5 means shutting down, and in that case no start is
                                // scheduled.
                                if (XOMSCom.getThreadFlags(5)) {
                                    status = "1 " + XOMSUtil.toSAPEscapedState(XOMSCom.getOMSName() + " is shutting down");
                                } else {
                                    // If both flag 8 and flag 7 are clear, the reply says the
                                    // start is disabled, but startoms is still set. The real start
                                    // below also needs flag 8.
                                    if (!XOMSCom.getThreadFlags(8) && !XOMSCom.getThreadFlags(7)) {
                                        status = "1 " + XOMSUtil.toSAPEscapedState(XOMSCom.getOMSName() + " Start disabled by Spooler Settings");
                                    } else {
                                        status = "0 " + XOMSUtil.toSAPEscapedState(XOMSCom.getOMSName() + " is starting");
                                    }
                                    startoms = true; //is processed after the client connection is closed
                                }

                            } catch (Exception e) {
                                // an exception is thrown cause by an invalid Selection
                                status = e.toString();
                                // The status keeps only what follows the first '#'. If there is
                                // none, indexOf returns -1 and the whole text is kept.
                                status = status.substring(status.indexOf('#') + 1);
                                XOMSX.doLog("Xomscom30: *Warning* Execution failed due invalid Parameter\r\n" + sb.toString());
                            }

                        } else {
                            status = "1 " + XOMSUtil.toSAPEscapedState(":Xomscom30 cannot Start, undefined Option: " + cmdarray[1]);
                        }

                        // send the Start Confirmation
                        outpu.writeInt(status.length());
                        outpu.writeBytes(status);
                        outpu.write(0);
                        outpu.flush();

                        // Waiting for Client cut the Connection
                        inpu.read();
                    }

                } catch (Exception e) {

                    // The exception text is appended after the received message so that both end
                    // up in the log.
                    sb.append(XOMSX.handle_exception(e));
                    XOMSX.doLog("XomsCom30 *Warning* Operation *Failed*\r\n" + sb.toString());

                    // prevent high Cpu Utilization in case of massive appereance of the same problem
                    try {
                        sleep(500);
                    } catch (Exception ignore) {
                    }

                } finally {

                    // Each stream and the socket are closed on their own, so one failing close
                    // does not skip the others.
                    if (inpu != null) {
                        try {
                            inpu.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (outpu != null) {
                        try {
                            outpu.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (client != null) {
                        try {
                            client.close();
                        } catch (Throwable e) {
                        }
                    }
                }

                // startoms is false unless a valid "-start" was handled. The start is also skipped
                // while flag 4 is set or flag 8 is clear.
                if (startoms && !XOMSCom.getThreadFlags(4) && XOMSCom.getThreadFlags(8)) {
                    XOMSCom.startOMS(e4, mandante4);
                }

            }

        } catch (Exception e) {

            XOMSX.doLog("XomsCom30: create ServerSocket *Failed*, Service not available!\r\n" + e.getMessage());

        } finally {

            if (scs != null) {
                try {
                    scs.close();
                } catch (Throwable e) {
                }
            }
        }

        System.out.println("xomscom30 stopped");
        // Clearing flag 2 lets XOMSComStopStart create a new listener.
        XOMSCom.setThreadFlags(2, false);

    }
}
