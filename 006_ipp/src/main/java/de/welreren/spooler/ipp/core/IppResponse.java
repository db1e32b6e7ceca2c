package de.welreren.spooler.ipp.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsed response of an IPP operation
 */
public class IppResponse implements IppUtil.PrintStreamPrinter {
	
	private static Logger LOGGER = LoggerFactory.getLogger(IppResponse.class);
	
	protected byte[] ippData = null;
	
	protected int ippMajorVersion;
	protected int ippMinorVersion;
	/**
	 * -1 marks a response that has not been parsed.
	 */
	protected int ippStatusCode = -1;
	protected int ippRequestId;
	protected String charset = "utf-8";
	protected String ippStatusMessage = null;
	protected String serverName = null;
	
	protected IppContext ippContext = null; 

	///// attribute groups
	// 1) operation-attributes-tag: always required
	protected IppAttributesGroup operationAttributesGroup;

	// 2) job-attributes-tag: only for operations create-job and get-job-attributes
	protected List<IppAttributesGroup> jobAttributesGroups = new ArrayList<IppAttributesGroup>();
	
	// 3) printer-attributes-tag: only for operation get-printer-attributes
	protected IppAttributesGroup printerAttributesGroup;

	// 4) unsupported-attributes-tag: if any unsupported attributes are found: !!!
	protected IppAttributesGroup unsupportedAttributesGroup;
	

	private IppResponse() {
		
	}
	
	protected IppResponse(IppContext ippContext) {
		this();
		
		this.ippContext = ippContext;
		
		// Both groups always exist, so the parse and print can use them without null checks. The
		// printer group stays null until a printer tag is read.
		operationAttributesGroup = new IppAttributesGroup(ippContext, IppAttributesGroup.Tag.OPERATION);
		
		unsupportedAttributesGroup = new IppAttributesGroup(ippContext, IppAttributesGroup.Tag.UNSUPPORTED);
	}
	
	protected IppResponse(IppContext ippContext, InputStream inputStream) throws IOException {
		this(ippContext);
		
		parse(inputStream);
	}

	/**
	 * Constructor to load a saved IPP response
	 * @param file the file in which the IPP response had been IppResponse.saveTextAndBytes
	 * @throws IOException when something goes wrong
	 */
	public IppResponse(File file) throws IOException {
		// A default config and context are enough to parse a saved response.
		this(new IppContext(new IppConfig()));
		
		load(file);
	}

	/**
	 * formats the buffer as hex bytes followed by its printable text
	 * @param buffer
	 */
	public static String toHexDumpString(byte[] buffer) {
		StringBuilder response = new StringBuilder();
		StringBuilder text = new StringBuilder();
		for (byte b : buffer) {
			// Bytes are cast to char with sign extension, so bytes 0x80 to 0xFF become characters
			// above U+FF7F. These are not treated as ISO control characters and are appended as
			// they are.
			Character c = (char) b;
			response.append(String.format("%02X ", b));
			text.append(Character.isISOControl(c) ? ' ' : c);
		}
		return String.format("%s '%s'", response, text);
	}
	
	/**
	 * loads a saved IPP response from the file given as first argument and prints it
	 * @param args
	 */
	public static void main(String[] args) {
		
		try {
			IppResponse ippResponse = new IppResponse(new File(args[0]));
			
			ippResponse.print(System.out);
			
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("failed to load and print ipp-response ").append(args[0]).toString(), e);
		}
	}
	
	/**
	 * returns the ipp protocol version in a Java Version convention
	 * @return String containing both parts of the IPP version: ${major}.${minor}
	 */
	public String getVersion() {
		return String.format("%d.%d", ippMajorVersion, ippMinorVersion);
	}
	
	/**
	 * Get the status code for the operation
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return ippStatusCode;
	}
	
	/**
	 * Checks whether operation has been executed successfully
	 * @return true, when status-code 0x0000 .. 0x00FF has been returned
	 */
	public boolean isSuccessfulOk() {
		//		 * <pre>
		//		 * status code successful-ok            0x0000
		//		 * status code successful-..            0x0001 .. 0x00FF
		//		 * status code client-error-..          0x0400 .. 0x04FF
		//		 * status code server-error-..          0x0500 .. 0x05FF
		//		 * </pre>
		// any code >= 0x0100 represents an error or warning or something not ok
		if (ippStatusCode < 0x100) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return the requestId
	 */
	public int getRequestId() {
		return ippRequestId;
	}
	
	/**
	 * @return the ippStatusMessage
	 */
	public String getStatusMessage() {
		return ippStatusMessage;
	}
	
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	
	/**
	 * @return the operationAttributes
	 */
	public IppAttributesGroup getOperationAttributesGroup() {
		return operationAttributesGroup;
	}
	
	/**
	 * @return the printerAttributesGroup if available; otherwise null
	 */
	public IppAttributesGroup getPrinterAttributesGroup() {
		return printerAttributesGroup;
	}
	
	/**
	 * @return the jobAttributesGroups
	 */
	public List<IppAttributesGroup> getJobAttributesGroups() {
		return jobAttributesGroups;
	}
	
	/**
	 * @return the first job-attributes-group, when exactly one job attribute group has been found
	 * @throws IppSpecViolationException if not exactly one job attribute group has been found
	 */
	public IppAttributesGroup getSingleJobAttributesGroup() {
		// job-attributes-tag: only for operations create-job and get-job-attributes
		if (jobAttributesGroups.size() != 1) {
			LOGGER.error(String.format("%d jobAttributesGroups found, where exactly 1 is expected", jobAttributesGroups.size()));
			throw new IppSpecViolationException("RFC 2911, Section 4.3: response of operation get-job-attributes does not contain required job-attributes group");
		}
		// for testing we provoke a number of IppSpecViolations to test whether the IppJobMonitor handles that correctly
		boolean simulateExceptions = false;
		Long loop = ippContext.jobMonitoringLoop;
		if (simulateExceptions && loop != null && loop > 0 && loop < 10 && Math.random() < 0.5) {
			throw new IppSpecViolationException(new StringBuilder("SimulatedIppSpecException for loop #").append(loop).toString());
		}
		return jobAttributesGroups.get(0);
		// See RFC 2911
		// Section 4.3
			// -- 3.2.5.2 get-job-attributes Response
			//
			// Response Message Syntax:

			// [version-number]
			// [status-code]
			// request-id
			// Operation attributes tag
			//    [attributes-charset]
			//    [attributes-natural-language]
			//    other attributes
			// Job object attributes tag
			//    [job attributes]
			// End-of-attributes tag
			// -------------------------------------------------------------------------

	}
	
	/**
	 * returns the next byte as unsigned int
	 * @param inputStream
	 * @return next byte as unsigned int
	 * @throws IOException if the stream has no more bytes
	 */
	protected int read(InputStream inputStream) throws IOException {
		// Running out of input while a field is expected is reported as an IOException, not as a
		// -1 value.
		int b = inputStream.read();
		if (b < 0) {
			throw new IOException("stream must not be empty");
		}
		return b;
	}
	
	protected int read1Byte(InputStream inputStream) throws IOException {
		int b = read(inputStream);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%02X", b));
		}
		return b;
	}
	
	protected int read2Bytes(InputStream inputStream) throws IOException {
		int b1 = read(inputStream);
		int b2 = read(inputStream);
		// Big-endian unsigned 16 bits. For example, bytes 01 02 give 258. The result is always in
		// the range 0 to 65535.
		int i = b1 << 8 | b2;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%02X %02X", b1, b2));
		}
		return i;
	}

	protected int read4Bytes(InputStream inputStream) throws IOException {
		int b1 = read(inputStream);
		int b2 = read(inputStream);
		int b3 = read(inputStream);
		int b4 = read(inputStream);
		// Big-endian. A first byte of 0x80 or above gives a negative int. For example, FF FF FF FF
		// gives -1.
		int i = b1 << 24 | b2 << 16 | b3 << 8 | b4;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%02X %02X %02X %02X", b1, b2, b3, b4));
		}
		return i;
	}
	
	/**
	 * reads a byte[] with given length from input stream
	 * @param inputStream
	 * @param length
	 * @return the array read
	 * @throws IOException if length exceeds the resting bytes to be read from input stream
	 */
	protected byte[] readBuffer(InputStream inputStream, int length) throws IOException {
		byte[] buffer = new byte[length];
		int bytesRead = inputStream.read(buffer, 0, length);
		if (bytesRead < length) {
			throw new IOException(String.format("unable to read %d bytes: found %d bytes, missing %d bytes", length, bytesRead, length - bytesRead));
		}
		return buffer;
	}
	
	/**
	 * reads first 2 bytes from inputStream which represent the byte length of the value
	 * and the afterwards read those bytes
	 * @param inputStream
	 * @return the byte[] read after the first 2 length bytes
	 * @throws IOException if stream is empty; if valueLength is 0 or if valueLength exceeds the resting bytes to be read from input stream
	 */
	protected byte[] read2BytesAndBuffer(InputStream inputStream) throws IOException {
		int valueLength = read2Bytes(inputStream);
		// A declared length of 0 is rejected here. Callers that allow empty values use
		// read2BytesAndString instead.
		if (valueLength == 0) {
			throw new IOException("value-length is 0");
		}
		return readBuffer(inputStream, valueLength);
	}

	protected String readStringWithLength(InputStream inputStream, int length) throws IOException {
		byte[] stringBuffer = readBuffer(inputStream, length);
		// Decoded with the current charset, which can change during the parse once
		// attributes-charset has been read.
		String string = new String(stringBuffer, charset);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(string);
		}
		return string;
	}

	protected String read2BytesAndString(InputStream inputStream) throws IOException {
		int stringLength = read2Bytes(inputStream);
		return readStringWithLength(inputStream, stringLength);
	}
	
	protected void expect2Bytes(InputStream inputStream, int expected, int valueType) throws IOException {
		int found = read2Bytes(inputStream);
		if (found != expected) {
			throw new IppSpecViolationException(String.format("expected %d bytes for value-type 0x%02X but server sent %d bytes", expected, valueType, found));
		}
	}
	
	/**
	 * parse the data
	 * @throws IppSpecViolationException on IPP Spec violations
	 * @throws IOException when reading the stream went wrong
	 */
	protected void readIppAttributeGroups(InputStream inputStream) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("readIppAttributeGroups");
		}
		IppAttributesGroup currentGroup = null;
		IppAttribute previousAttribute = null;
		IppAttribute attribute = null;

		String name = null;
		Object value = null;
		// for collecting more values into one attribute, e.g. documentFormatSupported
		ArrayList<Object> currentArray = null;
		
		while (true) {
			// try to read attribute group or end tag:
			
			int nextByte = inputStream.read();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%02X", nextByte));
			}
			if (nextByte < 0) {
				// unexpected end of data of attribute groups:
				throw new IppSpecViolationException("invalid ipp response: expected group- or end-tag but found end of stream");
			}
			
			if (nextByte == IppAttributesGroup.Tag.END.code) {
				LOGGER.info("--- end-of-attributes-tag 03 --------------------------");
				return;
			}
			
			// Bytes 0x00 to 0x0F are delimiter tags. 0x03 is handled above, and only 1, 2, 4 and 5
			// are accepted here. Any other byte starts an attribute and needs a group to be open
			// already.
			if (nextByte <= 0x0F) {
				int groupTag = nextByte;
				LOGGER.info(String.format("--- group-tag %02X  -------------------------------------", groupTag));
				switch (groupTag) {
				case 1:
					currentGroup = operationAttributesGroup;
					break;
				case 2:
					// Each job group tag creates a new group, so a response can carry several job
					// groups, for example one per job.
					currentGroup = new IppAttributesGroup(ippContext, IppAttributesGroup.Tag.JOB);
					jobAttributesGroups.add(currentGroup);
					break;
				case 4:
					// A second printer group tag is rejected instead of being merged into the
					// first.
					if (printerAttributesGroup == null) {
						printerAttributesGroup = new IppAttributesGroup(ippContext, IppAttributesGroup.Tag.PRINTER);
						currentGroup = printerAttributesGroup;
					} else {
						LOGGER.error("printer-group-tag again?");
						throw new IppSpecViolationException("found another printer-group-tag, where only one was expected");
					}
					break;
				case 5:
					LOGGER.info("server doesn't support some attributes we've sent");
					currentGroup = unsupportedAttributesGroup;
					break;
				default:
					String message = String.format("unknown attributes-group-tag x%02X", groupTag);
					LOGGER.error(message);
					
					// Up to 8192 bytes that follow are read only so they can be logged before the
					// parse is aborted.
					byte[] skipped = new byte[8192];
					int bytesRead = inputStream.read(skipped);
					LOGGER.error(String.format("%s bytes in buffer:", bytesRead));
					LOGGER.error(toHexDumpString(skipped));

					throw new IppSpecViolationException(message);
				}
				// The byte after a group tag must be the value type of that group's first
				// attribute. A group tag directly followed by another delimiter tag fails the
				// check below.
				nextByte = read1Byte(inputStream);
			} else {
				// not expecting a new group-tag, but a value-type, we are fine, if there was a group yet
				if (currentGroup == null) {
					throw new IppSpecViolationException(String.format("expected group tag but found %02X", nextByte));
				} 
			}
			
			// group-tags (< 0x10) are not valid value types
			// see RFC 2911, section 3.5
			int valueType = nextByte;
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("> value type %02X", valueType));
			}
			// Any delimiter byte here is rejected as a value type, including the end tag right
			// after a group tag.
			if (valueType < 0x10) {
				throw new IppSpecViolationException(String.format("invalid value type: %02X", valueType));
			}
			
			int nameLength = read2Bytes(inputStream);
			
			// nameLength == 0 -> more than 1 value for this attribute (array/typeMlo)
			if (nameLength == 0) {
				if (previousAttribute == null) {
					// An additional value needs an attribute before it in the stream.
					throw new IppSpecViolationException("unable to reuse name: no previous attribute available");
				}
				if (currentArray == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("> array start");
					}
					// used for typeMlo attributes
					currentArray = new ArrayList<Object>();
					// means switch to adding values to the previous attribute:
					currentArray.add(previousAttribute.value);
					// as a new value has been detected for previous object, we must assign currentArray to it:
					previousAttribute.setValue(currentArray);
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("> array element");
					}
				}
			} else {
				// A non-empty name ends any running multi-value list. The list is already attached
				// to its attribute, so only the reference is dropped.
				if (currentArray != null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("> array end");
					}
					// reset currentArray
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("(%02X) %s = %s", previousAttribute.valueType, name, currentArray.toString()));
					}
					currentArray = null;
				}
				
				// found new attribute name!
				// reading name:
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(new StringBuilder("> read name with length ").append(nameLength).toString());
				}
				name = readStringWithLength(inputStream, nameLength);
			}
			
			switch (valueType) {
			case 53: // 0x35 textWithLanguage
			case 54: // 0x36 nameWithLanguage
				// structure-length    4 + variable      2+length(language) + 2+length(value) 
				// language-length     2 + variable   	 natural-language-and-charset
				// language            variable   	              
				// value-length        2 + variable   	 string-..
				// value                                type of typeMlo: name, text, etc
			{
				int structureLength = read2Bytes(inputStream);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("> interpret as string with language");
					LOGGER.debug(new StringBuilder("structure-length = ").append(structureLength).toString());
				}
				// some printers/servers (?) set the length for the length of the language + length of the string
				// instead of correctly counting 2+length(language) + 2+length(value)
				// e.g. in device-uri=ipp-everywhere:
				// 00000000  01 01 00 00 84 19 36 00  07 64 65 2d 44 45 0a 00  |......6..de-DE..|
				//                             ^^^^^^^
				int languageStringLength = 0;
				// When the workaround applies, the two bytes just read are taken as the language
				// length, not the structure length. In the example dump, "00 07" is read as
				// structureLength 7 and then used as the length of the 7-byte language "de-DE..".
				// This path is taken for any structure length under 4 and for every such value
				// while the config flag is set.
				if (structureLength < 4 || ippContext.ippConfig.ippResponse_workaroundForStringWithLanguage) {
					LOGGER.warn("structureLength < 4 || ippResponse_workaroundForStringWithLanguage: assuming structure length is missing");
					// assuming that the structure length 2 bytes are missing
					languageStringLength = structureLength;
					// The value -1 tells the check below that no structure length came from the
					// stream, so one is computed from the parts instead.
					structureLength = -1; // indicating, we don't have the structureLength to compare lengths
				} else {
					languageStringLength = read2Bytes(inputStream);
				}
				String language = readStringWithLength(inputStream, languageStringLength);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(new StringBuilder("language: ").append(language).toString());
				}
				
				int stringLength = read2Bytes(inputStream);
				String string = readStringWithLength(inputStream, stringLength);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s: %s", (valueType == 53 ? "text" : "name"), string));
				}
				if (structureLength == -1) {
					// lenient mode: the structure length is missing,
					// so it is calculated from the lengths read
					structureLength = 4 + languageStringLength + stringLength;
				}
				// In strict mode, the declared length minus the two 2-byte length fields must
				// equal the language length plus the value length. For example, structure length
				// 12 fits "de-DE" (5) plus "abc" (3).
				if (structureLength - 4 != languageStringLength + stringLength) {
					throw new IppSpecViolationException(String.format(
							"StringWithLanguage: structureLength %d - 4 = %d does not match sum of languageLength and stringLength %d + %d = %d", structureLength, structureLength - 4, languageStringLength, stringLength, 
							languageStringLength + stringLength));
				}
				value = new IppStringWithLanguage(language, string);
				LOGGER.info(value.toString());
			}
				break;
			case 16: // 0x10 unsupported
				// interpret as string without language:
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("> interpret as 'unsupported'");
				}
				// 2 byte value-length + value-length bytes representing a text string
				value = read2BytesAndString(inputStream);
				break;
			case 18: // 0x12 unknown
				// interpret as string without language:
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("> interpret as 'unknown'");
				}
				// 2 byte value-length + value-length bytes representing a text string
				value = read2BytesAndString(inputStream);
				break;
			case 19: // 0x13 no-value
				// interpret as no value:
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("> interpret as 'no value'");
				}
				// value-length must be 0
				expect2Bytes(inputStream, 0, valueType);
				value = null;
				break;
			case 33: // 0x21
			case 35: // 0x23 enum
				// interpret value in next 4 bytes as integer:
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("> interpret as integer");
				}
				// expect valueLength to be 4 and read 4 bytes for an integer value:
				expect2Bytes(inputStream, 4, valueType);
				value = read4Bytes(inputStream);
				break;
				
			case 34: // 0x22 boolean
				// interpret as boolean:
				LOGGER.debug("> interpret as boolean");
				// Boolean values must declare exactly 1 byte. Only the byte value 1 counts as
				// true; any other byte is false.
				expect2Bytes(inputStream, 1, valueType);
				value = read1Byte(inputStream) == 1;
				break;
			case 65: // 0x41 textWithoutLanguage
			case 66: // 0x42 nameWithoutLanguage
			case 68: // 0x44 keyword
			case 69: // 0x45 uri
			case 70: // 0x46 uriScheme
			case 71: // 0x47 charset
			case 72: // 0x48 naturalLanguage
			case 73: // 0x49 mimeMediaType
				// interpret as string without language:
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("> interpret as string without language");
				}
				// 2 byte value-length + value-length bytes representing a text string
				value = read2BytesAndString(inputStream);
				break;
			
			default:
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("ignore unsupported value-type 0x%02X", valueType));
				}
				// 2 byte value-length + value-length bytes which are skipped
				int skippedLength = read2Bytes(inputStream);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("skip %d bytes", skippedLength));
				}
				byte[] skipped = readBuffer(inputStream, skippedLength);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(new StringBuilder("value bytes: ").append(toHexDumpString(skipped)).toString());
				}
				value = null;
				break;
			}
				
				
			// While a list is open, the value only goes into the list. No new attribute is created
			// and previousAttribute is left as it is, so later values keep joining the same
			// attribute.
			if (currentArray == null) {
				attribute = new IppAttribute(valueType, name, value);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(attribute.toString());
				}
				
				// special handling of attributes-charset:
				if (IppOperationAttributeName.ATTRIBUTES_CHARSET.attributeName.equals(attribute.getName()) && value instanceof String) {
					String responseCharset = (String) value;
					if(!this.charset.equals(responseCharset)) {
						LOGGER.info(new StringBuilder("changing charset for decoding to ").append(responseCharset).toString());
						this.charset = responseCharset;
					}
				}
				if (currentGroup == null) {
					throw new IppSpecViolationException("server did not send a group-tag yet");
				}
				currentGroup.add(attribute);
				
				previousAttribute = attribute;
			} else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("(%02X) %s = %s", valueType, name, value));
				}
				// multivalue for previous attribute:
				currentArray.add(value);
			}	
		}
	}
	
	/**
	 * parse IPP response sent via the inputStream
	 * @param inputStream
	 * @throws IOException
	 */
	private void parse(InputStream inputStream) throws IOException {
		
		LOGGER.debug("parse ipp response from stream");
		
		// version-number: 1 byte major part, 1 byte minor part
		ippMajorVersion = read1Byte(inputStream);
		ippMinorVersion = read1Byte(inputStream);
		LOGGER.info(new StringBuilder("ippVersion: ").append(getVersion()).toString());

		// status-code: 2 bytes
		ippStatusCode = read2Bytes(inputStream);
		LOGGER.info(String.format("ippStatusCode: %04X {%s}", ippStatusCode, IppStatusCode.getStatusCodeDescription(ippStatusCode)));

		ippRequestId = read4Bytes(inputStream);
		LOGGER.info(new StringBuilder("ippRequestId: ").append(ippRequestId).toString());

		readIppAttributeGroups(inputStream);
		
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(new StringBuilder("found ").append(operationAttributesGroup.size()).append(" operation attributes").toString());
			LOGGER.info(new StringBuilder("found ").append(jobAttributesGroups.size()).append(" job groups").toString());
			if (printerAttributesGroup != null) {
				LOGGER.info(new StringBuilder("found ").append(printerAttributesGroup.size()).append(" printer attributes").toString());
			}
			if (unsupportedAttributesGroup.size() > 0) {
				LOGGER.info(new StringBuilder("found ").append(unsupportedAttributesGroup.size()).append(" unsupported attributes").toString());
			}
		}

		// report unsupported attribute job-media-sheets-completed
		if (unsupportedAttributesGroup.size() > 0) {
			for (IppAttribute ippAttribute: unsupportedAttributesGroup.getAttributes()) {
				if (IppJobAttributeName.JOB_MEDIA_SHEETS_COMPLETED.getAttributeName().equals(ippAttribute.getName())) {
					LOGGER.warn(new StringBuilder("unsupported attribute: ").append(ippAttribute).toString());
				}

			}
		}
		
		// The status message is looked up only after all groups have been parsed, so it is null
		// when the server sent none.
		ippStatusMessage = operationAttributesGroup.findStringValue(IppOperationAttributeName.STATUS_MESSAGE);
		if (ippStatusMessage != null) {
			LOGGER.info(String.format("ippStatusCode: %04X {%s}, status-message=%s", ippStatusCode, IppStatusCode.getStatusCodeDescription(ippStatusCode), ippStatusMessage));
		}

	}
	
	/**
	 * parse IPP response from the bytes received
	 * @param data from responseInputStream
	 * @throws IOException
	 */
	public void parse(byte[] data) throws IOException {
		LOGGER.debug("parse ipp response from byte[]");

		LOGGER.debug(new StringBuilder("data.length: ").append(data.length).toString());
		// The raw bytes are kept for hexDump and saveTextAndBytes.
		ippData  = data;
		InputStream inputStream = new ByteArrayInputStream(ippData);
		parse(inputStream);
		// Bytes left after the end tag make the parse fail, even though all attributes were read.
		if (inputStream.available() > 0) {
			throw new IllegalStateException(String.format("%d bytes have not been parsed", inputStream.available()));
		}
		inputStream.close();
	}
	
	public void hexDump() {
		hexDump(null);
	}
	
	public void hexDump(PrintStream printStream) {
		LOGGER.debug(String.format("hexDump %d bytes", ippData.length));
		int bytesPerLine = 16;
		StringBuilder response = new StringBuilder();
		StringBuilder text = new StringBuilder();
		int i = 0;
		String line = null;
		// Pads the hex column to 3 characters per byte, so the text column lines up on the last,
		// shorter line too.
		String format = String.format("%%02X: %%-%ds  '%%s'", bytesPerLine * 3);
		for (i = 0; i < ippData.length; i++) {
			byte b = ippData[i];
			response.append(String.format("%02X ", b));
			Character c = (char) b;
			text.append(Character.isISOControl(c) ? ' ' : (char)c);
			if ( (i+1) % bytesPerLine == 0) {				
				// Offset of the first byte of the full line just completed. For example, i=15
				// gives offset 0.
				line = String.format(format, i+1 - bytesPerLine, response, text);
				// Without a stream, the dump goes to the log at warn level.
				if (printStream == null) {
					LOGGER.warn(line);
				} else {
					printStream.println(line);
				}
				response = new StringBuilder();
				text = new StringBuilder();
			}
		}
		if (ippData.length % bytesPerLine != 0) {
			// offset of the last, incomplete line
			line = String.format(format, i - ippData.length % bytesPerLine, response, text);
			if (printStream == null) {
				LOGGER.warn(line);
			} else {
				printStream.println(line);
			}
		}			
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append(String.format("ipp-version=%s", getVersion()));
		stringBuffer.append(String.format(", status-code=%04X {%s}", ippStatusCode, IppStatusCode.getStatusCodeDescription(ippStatusCode)));
		stringBuffer.append(String.format(", request-id=%s", ippRequestId));
		stringBuffer.append(ippStatusMessage == null ? "" : new StringBuilder(", status-message=").append(ippStatusMessage).toString());
		
		return stringBuffer.toString();
	}
	
	@Override
	public void print(PrintStream printStream) {
		LOGGER.info("print IppResponse to printStream");
		
		printStream.print(String.format("ipp-version=%s", getVersion()));
		printStream.print(String.format(", status-code=%04X {%s}", ippStatusCode, IppStatusCode.getStatusCodeDescription(ippStatusCode)));
		printStream.println(String.format(", request-id=%s", ippRequestId));
		if (ippStatusMessage != null) {
			printStream.println(String.format(", status-message=%s", ippStatusMessage));
		}

		operationAttributesGroup.print(printStream, "operation-attributes");
		if (printerAttributesGroup != null) {
			printerAttributesGroup.print(printStream, "printer-attributes");
		}
		for (IppAttributesGroup jobGroup : jobAttributesGroups) {
			jobGroup.print(printStream, "job-attributes");
		}
		unsupportedAttributesGroup.print(printStream, "unsupported-attributes");
	}

	/**
	 * @return the content as string in local formatting
	 */
	public String printToString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(baos);
		print(printStream);
		printStream.close();
		// Decoded with the platform default charset.
		return baos.toString();
	}
	public void saveTextAndBytes(String filenameWithoutSuffix) throws IOException {
		IppUtil.saveBytesAndText(ippData, this, IppConfig.logDir, filenameWithoutSuffix, "ipp-response");
	}
	
	public void saveTextAndBytes(String subdirectory, String filenameWithoutSuffix) throws IOException {
		// The subdirectory under the log directory is created if needed, and the file name gets a
		// "-response" suffix.
		File subdirectoryFile = IppUtil.createDirectoryIfNotExists(new StringBuilder(String.valueOf(IppConfig.logDir)).append(File.separator).append(subdirectory).toString());
		IppUtil.saveBytesAndText(ippData, this, subdirectoryFile.getPath(), new StringBuilder(String.valueOf(filenameWithoutSuffix)).append("-response").toString(), "ipp-response");
	}

	/**
	 * load the IppResponse from a file, which has been previously stored via IppResponse.saveTextAndBytes
	 * @param filename
	 * @throws IOException
	 */
	public void load(String filename) throws IOException {
		load(new File(filename));
	}
	
	/**
	 * load the IppResponse from a file, which has been previously stored via IppResponse.saveTextAndBytes
	 * @param file
	 * @throws IOException
	 */
	public void load(File file) throws IOException {
		LOGGER.info(new StringBuilder("load file ").append(file.getAbsolutePath()).toString());
		
		// Groups from an earlier parse are cleared so that attributes from a loaded file are not
		// added to old ones. The printer group is reset to null, so the first printer tag in the
		// file creates it again and a second one is rejected during the parse.
		operationAttributesGroup.clear();
		printerAttributesGroup = null;
		jobAttributesGroups.clear();
		unsupportedAttributesGroup.clear();
		
		System.out.println(new StringBuilder("load ipp-response: ").append(file.getName()).toString());
		// The file length is cast to int, so files must stay below 2 GiB.
		int fileLength = (int) file.length();
		LOGGER.info(new StringBuilder("file length: ").append(fileLength).toString());
		
		ippData  = new byte[fileLength];
		FileInputStream inputStream = new FileInputStream(file);
		inputStream.read(ippData);
		inputStream.close();

		parse(ippData);
	}
}
