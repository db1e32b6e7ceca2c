package com.lh.spooler.session;

import com.lh.spooler.xstream.XStreamFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A small client of the Java-client protocol (the port of ClientDaemon): each message to the
 * server is a gzipped <code>&lt;Command&gt;</code> document followed by the plain text
 * <code>&lt;/Command&gt;</code>; each answer is a gzipped <code>&lt;Data&gt;</code> document
 * followed by <code>&lt;/Data&gt;</code>. Command objects travel as XStream XML inside
 * <code>&lt;generic-message&gt;</code>.
 */
public class JavaClient implements Closeable {

  /**
   * The default charset is used; the tag is plain ASCII.
   */
  private static final byte[] DATA_END = "</Data>".getBytes();

  private final Socket socket;

  private final InputStream in;

  private final OutputStream out;

  private final XStream serializer = createSerializer();

  /**
   * This holds bytes read but not yet taken as a complete message.
   */
  private byte[] buffer = new byte[0];

  /** whether messages to the server are gzipped (as the server expects at first) */
  private boolean zip = true;

  public JavaClient(String aHost, int aPort, int aTimeoutMillis) throws IOException {
    socket = new Socket(aHost, aPort);
    socket.setSoTimeout(aTimeoutMillis);
    in = socket.getInputStream();
    out = socket.getOutputStream();
  }

  /**
   * XStream with the allowed packages of XStreamFactory; the server's empty lists are read
   * without reflection on JDK classes (which a JVM from Java 9 on keeps closed).
   */
  private static XStream createSerializer() {
    XStream xstream = new XStream();
    XStreamFactory.setupSecurity(xstream);
    xstream.registerConverter(new Converter() {
      @Override
      public boolean canConvert(Class aType) {
        // This matches the JDK's empty-list class, which XStream cannot reflect on from Java 9 on.
        return aType == Collections.EMPTY_LIST.getClass();
      }

      @Override
      public void marshal(Object aSource, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
      }

      @Override
      public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
        // Every empty list read is the shared Collections.EMPTY_LIST.
        return Collections.EMPTY_LIST;
      }
    });
    return xstream;
  }

  /** sends <code>&lt;Command&gt;aBody&lt;/Command&gt;</code> */
  public void sendCommand(String aBody) throws IOException {
    String xml = command(aBody);
    // In plain mode the XML already ends with </Command>, so no separate end tag is written.
    if (!zip) {
      out.write(xml.getBytes("UTF-8"));
      out.flush();
      return;
    }
    // The gzip stream is finished, not closed, because closing it would close the socket's stream.
    GZIPOutputStream zout = new GZIPOutputStream(out);
    zout.write(xml.getBytes("UTF-8"));
    zout.finish();
    zout.flush();
    // In gzip mode the end tag follows the gzip member as plain text.
    out.write("</Command>".getBytes("UTF-8"));
    out.flush();
  }

  /**
   * Switches the server's reading to plain (false) or gzipped (true) XML; the server confirms with
   * a <code>&lt;Zip&gt;</code> document. Answers stay gzipped.
   */
  public void setZip(boolean aZip) throws IOException {
    sendCommand("<Zip>" + aZip + "</Zip>");
    // The Zip command itself still goes out in the old mode; only later messages use the new one.
    zip = aZip;
  }

  /** logs in (the <code>getUser</code> command) */
  public void login(String aUser, String aPassword) throws IOException {
    sendCommand("<getUser user=\"" + aUser + "\" password=\"" + aPassword + "\"/>");
  }

  private static String command(String aBody) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Command>" + aBody + "</Command>";
  }

  private String genericMessage(Object aMessage) {
    return "<generic-message>" + serializer.toXML(aMessage) + "</generic-message>";
  }

  /** sends a command object as generic message */
  public void send(Object aMessage) throws IOException {
    sendCommand(genericMessage(aMessage));
  }

  /**
   * Sends a command object as generic message in plain XML (after setZip(false)) in two writes,
   * aPauseMillis apart, so that the server reads it in two parts.
   */
  public void sendInTwoParts(Object aMessage, int aPauseMillis) throws IOException, InterruptedException {
    // This is plain, not gzipped, so the server must already read plain XML.
    byte[] xml = command(genericMessage(aMessage)).getBytes("UTF-8");
    // For example, 101 bytes go out as 50 and then 51.
    int half = xml.length / 2;
    out.write(xml, 0, half);
    out.flush();
    Thread.sleep(aPauseMillis);
    out.write(xml, half, xml.length - half);
    out.flush();
  }

  /** the next <code>&lt;Data&gt;</code> document's root element; a timeout if none comes */
  public Element receiveData() throws Exception {
    while (true) {
      // A message already in the buffer is returned without reading the socket.
      byte[] xml = takeMessage();
      if (xml != null) {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml)).getDocumentElement();
      }
      byte[] chunk = new byte[8192];
      // This blocks at most the socket timeout, then throws SocketTimeoutException, which isSilent
      // relies on.
      int n = in.read(chunk);
      if (n < 0) {
        throw new IOException("connection closed by the server");
      }
      // This appends the n bytes read to what is still unconsumed.
      buffer = Arrays.copyOf(buffer, buffer.length + n);
      System.arraycopy(chunk, 0, buffer, buffer.length - n, n);
    }
  }

  /**
   * The next command object of the given class the server sends; generic messages of other
   * classes and other documents are skipped.
   */
  public <T> T receive(Class<T> aType) throws Exception {
    while (true) {
      Object next = receiveMessage();
      if (aType.isInstance(next)) {
        return aType.cast(next);
      }
    }
  }

  /** the next generic message (command object) the server sends; other documents are skipped */
  public Object receiveMessage() throws Exception {
    while (true) {
      Object message = toMessage(receiveData());
      if (message != null) {
        return message;
      }
    }
  }

  /** the command object of a generic message, <tt>null</tt> for other documents */
  public Object toMessage(Element aData) throws Exception {
    for (Node n = aData.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("generic-message".equals(n.getNodeName())) {
        for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
          if (m instanceof Element) {
            // Only the first element inside generic-message is deserialized.
            return serializer.fromXML(toString(m));
          }
        }
      }
    }
    return null;
  }

  /**
   * The next remote call <code>&lt;lh&gt;&lt;execute command="aCommand" .../&gt;</code> the
   * server sends; other documents are skipped.
   */
  public Element receiveExecute(String aCommand) throws Exception {
    while (true) {
      Element call = toExecute(receiveData(), aCommand);
      if (call != null) {
        return call;
      }
    }
  }

  /** the remote call aCommand in the document, <tt>null</tt> if it holds none */
  public static Element toExecute(Element aData, String aCommand) {
    // This searches all descendants, not only direct children.
    org.w3c.dom.NodeList calls = aData.getElementsByTagName("execute");
    for (int i = 0; i < calls.getLength(); i++) {
      Element call = (Element) calls.item(i);
      if (aCommand.equals(call.getAttribute("command"))) {
        return call;
      }
    }
    return null;
  }

  /** true if no message arrives within the given time */
  public boolean isSilent(int aMillis) throws Exception {
    int timeout = socket.getSoTimeout();
    socket.setSoTimeout(aMillis);
    try {
      receiveData();
      return false;
    }
    catch (SocketTimeoutException e) {
      return true;
    }
    finally {
      // The caller's timeout is restored whether a message came or not.
      socket.setSoTimeout(timeout);
    }
  }

  private static String toString(Node aNode) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    // Without the declaration, fromXML gets just the element's XML.
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(aNode), new StreamResult(w));
    return w.toString();
  }

  /**
   * Takes one complete message (gzip member plus <code>&lt;/Data&gt;</code>) off the buffer and
   * returns its inflated content, or <tt>null</tt> if the buffer does not hold one yet.
   */
  private byte[] takeMessage() throws DataFormatException, IOException {
    // gzip header as GZIPOutputStream writes it: 10 bytes, no optional fields
    if (buffer.length < 10) {
      return null;
    }
    // nowrap means raw deflate. The gzip header is skipped by offset here, and the 8-byte trailer
    // by the arithmetic below; its CRC is not checked.
    Inflater inflater = new Inflater(true);
    try {
      inflater.setInput(buffer, 10, buffer.length - 10);
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      while (!inflater.finished()) {
        int n = inflater.inflate(chunk);
        // The message is incomplete, so this returns null and leaves the buffer as it is. The next
        // call inflates again from the start of the longer buffer.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          return null;
        }
        content.write(chunk, 0, n);
      }
      // deflate data, 8 bytes gzip trailer, then the end tag
      int end = buffer.length - inflater.getRemaining() + 8;
      // The trailer or the end tag has not fully arrived yet.
      if (buffer.length < end + DATA_END.length) {
        return null;
      }
      if (!Arrays.equals(Arrays.copyOfRange(buffer, end, end + DATA_END.length), DATA_END)) {
        throw new IOException("message not followed by </Data>");
      }
      // Bytes after the end tag may already belong to the next message and stay buffered.
      buffer = Arrays.copyOfRange(buffer, end + DATA_END.length, buffer.length);
      return content.toByteArray();
    }
    finally {
      // This frees the inflater's native memory on every path.
      inflater.end();
    }
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
