/*
 * Builds an IPP 1.1 request in memory and turns it into its binary wire form. The constructor
 * assigns a sequential request-id, creates the operation-attributes group and seeds it with
 * charset and natural-language attributes. The add and set methods then grow that group or replace
 * entries in it, and requested attribute names collect in one array attribute inside it. writeTo
 * emits the version, operation code and request-id, then the group, with each value encoded by the
 * byte helpers; encode captures that output as a byte array, and print and the save methods render
 * the same state as text. All instances share one request-id counter through a synchronized static
 * method.
 */
package de.welreren.spooler.ipp.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * create ipp request objects (version 1.1).
 *
 */
public class IppRequest implements IppUtil.PrintStreamPrinter{

    /**
     * Read at two different times: the constructor copies it into the attributes-charset
     * attribute, and write2BytesAndString uses it again for every string it encodes. A change
     * after a request is built therefore alters that request's string bytes but not its declared
     * charset attribute.
     */
    public static String CHARSET = "utf-8";
    /**
     * Copied into the attributes-natural-language attribute by the constructor;
     * setOperationAttributeNaturalLanguage can replace it for a single request.
     */
    public static String NATURAL_LANGUAGE = "en";

    /**
     * Declared before the static block so it is already initialized when that block runs, since
     * static initializers execute in textual order.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(IppRequest.class);

    static {
        LOGGER.info("javavm default charset: " + Charset.defaultCharset().name().toLowerCase());
        LOGGER.info("IppRequest charset: " + CHARSET);
    }

    // use sequential request-ids, restart from 0 when MAX_REQUEST_ID is reached
    private final static int MAX_REQUEST_ID = 999999;
    /**
     * Shared by all instances and changed only inside the synchronized generator; it holds the
     * last id handed out, so 0 means none has been issued yet.
     */
    private static int REQUEST_ID_SEQUENCE = 0;

    /**
     * Together with minorVersion, written as the first two bytes of every encoded request, giving
     * 01 01.
     */
    protected final int majorVersion = 1;
    protected final int minorVersion = 1;

    /**
     * Written as a 16-bit field by writeTo, so a value above 0xFFFF makes encoding throw.
     */
    protected int operationCode;                       // one of the IppOperationCode defined values
    // increased by 1 for each request
    protected int requestId = generateNewRequestId();

    /**
     * The only attribute group this class encodes; created in the constructor and filled before
     * writeTo runs.
     */
    protected IppAttributesGroup operationAttributesGroup;

    /**
     * Stays null until the first addRequestedAttribute call, which creates it and adds it to the
     * operation group, so it is absent from the encoding until then.
     */
    protected IppArrayAttribute<String> requestedAttributes;

    protected IppContext ippContext;


    /**
     * new ipp-request with given operation-code
     *
     * @param ippContext
     * @param ippOperationCode ipp-operation-code
     */
    public IppRequest(IppContext ippContext, IppOperationCode ippOperationCode) {
        // Field initializers run before this body, so requestId is already assigned when it is
        // logged below.
        LOGGER.info("-------------------------------------------------------------------");
        this.ippContext = ippContext;
        operationCode = ippOperationCode.code;
        LOGGER.info(String.format("new IppRequest IPP/%d.%d, operation=%02X, requestId=%d", majorVersion, minorVersion, operationCode, requestId));
        operationAttributesGroup = new IppAttributesGroup(ippContext, IppAttributesGroup.Tag.OPERATION);
        // Charset and natural language are added here first, so they precede every attribute added
        // later in the encoded group.
        addOperationAttribute(IppValueType.CHARSET, IppOperationAttributeName.ATTRIBUTES_CHARSET, CHARSET);
        addOperationAttribute(IppValueType.NATURALLANGUAGE, IppOperationAttributeName.ATTRIBUTES_NATURAL_LANGUAGE, NATURAL_LANGUAGE);
    }

    /**
     * new ipp-request with operation-attribute, printer-uri
     *
     * @param ippOperation ipp-operation
     * @param printerUri   printer-uri
     */
    public IppRequest(IppContext ippContext, IppOperationCode ippOperation, URI printerUri) {
        this(ippContext, ippOperation);
        // Runs after the delegated constructor, so printer-uri comes third in the group; no
        // printer-uri exists yet, so the setter takes its add branch.
        setOperationAttributePrinterUri(printerUri);
    }

    /**
     * returns a new request-id and increments the current value. If current sequence >= {@link IppRequest#MAX_REQUEST_ID} then
     * sequence starts again by 0. Method is threadsafe
     *
     * @return request-id
     */
    private static synchronized int generateNewRequestId() {
        // With a maximum of 999999, ids run from 1 to 999999: when the counter holds 999999 it is
        // reset to 0 and then incremented, so the next call returns 1 and 0 is never returned.
        if (REQUEST_ID_SEQUENCE >= MAX_REQUEST_ID) {
            LOGGER.info("reset requestIdSequence: " + REQUEST_ID_SEQUENCE);
            REQUEST_ID_SEQUENCE = 0;
        }
        REQUEST_ID_SEQUENCE++;
        LOGGER.info("generateNewRequestId: " + REQUEST_ID_SEQUENCE);
        return REQUEST_ID_SEQUENCE;
    }

    public static void main(String[] args) throws URISyntaxException, FileNotFoundException {

        // Builds a get-printer-attributes request, adds one requested attribute, then replaces the
        // printer-uri in place rather than adding a second one, and prints the result.
        IppRequest ippRequest = new IppRequest(new IppContext(new IppConfig()), IppOperationCode.GET_PRINTER_ATTRIBUTES, new URI("ipp://127.0.0.1/printers/laser"));
        ippRequest.addRequestedAttributes(IppPrinterAttributeName.PRINTER_NAME);
        ippRequest.setOperationAttributePrinterUri(new URI("ipp://blabla"));
        ippRequest.print(System.out);
    }

    // convenience methods for commonly used ipp operations

    public int getRequestId() {
        return requestId;
    }

    /**
     * add attribute to the operation-attributes group.
     *
     * @param valueType ipp-value-type
     * @param name      attribute-name
     * @param value     attribute-value
     */
    public void addOperationAttribute(int valueType, String name, Object value) {
        // No lookup for an attribute of the same name happens on this path; the replace-or-add
        // setters below do that lookup first.
        IppAttribute attribute = new IppAttribute(valueType, name, value);
        LOGGER.info("add operation attribute: " + attribute.toString());
        operationAttributesGroup.add(attribute);
    }

    /**
     * add attribute to the operation-attributes group.
     *
     * @param ippValueType  ipp-value-type
     * @param attributeName attribute-name
     * @param value         attribute-value
     */
    public void addOperationAttribute(IppValueType ippValueType, IppAttributeName attributeName, Object value) {
        // Maps the enums to their raw tag and name string and delegates to the int and String
        // overload.
        addOperationAttribute(ippValueType.tag, attributeName.getAttributeName(), value);
    }

    public void setOperationAttributePrinterUri(URI printerUri) {
        // Replace-or-add: an existing printer-uri keeps its position in the group and only its
        // value changes; otherwise a new one is appended.
        IppAttribute attribute = operationAttributesGroup.find(IppOperationAttributeName.PRINTER_URI);
        if (attribute == null) {
            addOperationAttribute(IppValueType.URI, IppOperationAttributeName.PRINTER_URI, printerUri);
        } else {
            LOGGER.info("replaced print-uri " + printerUri);
            attribute.setValue(printerUri);
        }
    }

    public void setOperationAttributeNaturalLanguage(String naturalLanguage) {
        // Same replace-or-add pattern; the constructor adds this attribute, so the replace branch
        // is the one normally taken.
        IppAttribute attribute = operationAttributesGroup.find(IppOperationAttributeName.ATTRIBUTES_NATURAL_LANGUAGE);
        if (attribute == null) {
            addOperationAttribute(IppValueType.NATURALLANGUAGE, IppOperationAttributeName.ATTRIBUTES_NATURAL_LANGUAGE, naturalLanguage);
        } else {
            LOGGER.info("replaced naturalLanguage " + naturalLanguage);
            attribute.setValue(naturalLanguage);
        }
    }

    /**
     * job-id
     */
    public void addOperationAttributeJobId(int jobId) {
        // Tagged as integer, so writeAttributeValue emits a 4-byte length and then the id as four
        // bytes.
        addOperationAttribute(IppValueType.INTEGER_, IppOperationAttributeName.JOB_ID, jobId);
    }

    public void addRequestingUserName(String username) {
        // A null name is skipped, so no requesting-user-name attribute is sent.
        if (username != null) {
            addOperationAttribute(IppValueType.NAMEWITHOUTLANGUAGE, IppOperationAttributeName.REQUESTING_USER_NAME, username);
        }
    }

    // requested-attributes

    public void addRequestedAttribute(String attributeName) {
        LOGGER.info("addRequestedAttribute: " + attributeName);
        // The array attribute is registered in the group once, and later names are appended to
        // that same object.
        if (requestedAttributes == null) {
            requestedAttributes = new IppArrayAttribute<>(IppValueType.KEYWORD, IppOperationAttributeName.REQUESTED_ATTRIBUTES);
            operationAttributesGroup.add(requestedAttributes);
        }
        requestedAttributes.addArrayElement(attributeName);
    }

    public void addRequestedAttributes(IppAttributeName... attributeNames) {
        // An empty call does nothing, so no empty array attribute is created; writeArrayAttribute
        // would refuse one.
        if (attributeNames.length > 0) {
            LOGGER.info(String.format("add %d requested attributes", attributeNames.length));
            for (IppAttributeName attribute : attributeNames) {
                addRequestedAttribute(attribute.getAttributeName());
            }
        }
    }

    @Override
    public String toString() {
        // The requested count reports 0 while no requested attribute has been added.
        return String.format("IppRequest: operation %s (%d operationAttributes [%s], %d requestedAttributes)",
                IppOperationCode.toIppOperationCode(operationCode), operationAttributesGroup.size(),
                operationAttributesGroup.find(IppOperationAttributeName.ATTRIBUTES_NATURAL_LANGUAGE).getStringValue(),
                requestedAttributes == null ? 0 : requestedAttributes.size());
    }


    // write methods

    protected void write1Byte(OutputStream outputStream, int... bytes) throws java.io.IOException {

        StringBuilder sb = null;
        // The builder exists only at debug level, and each later use is guarded by the same check.
        if (LOGGER.isDebugEnabled()) sb = new StringBuilder();

        for (int b : bytes) {
            // Only the upper bound is checked; each int goes to OutputStream.write, which writes
            // its low eight bits.
            if (b > 0xFF)
                throw new IllegalArgumentException(String.format("byte can not by larger than 0xFF: %X", b));
            outputStream.write(b);
            if (LOGGER.isDebugEnabled()) sb.append(String.format("%02X ", b));
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug("write1Byte : " + sb);
    }

    protected void write2Bytes(OutputStream outputStream, int n) throws java.io.IOException {
        if (n > 0xFFFF)
            throw new IllegalArgumentException(String.format("number is larger than 0xFFFF: %X", n));

        // Big-endian split: 0x0102 gives n1 = 0x01 and n2 = 0x02, written in that order.
        int n1 = (n & 0xFF00) >> 8;
        int n2 = n & 0xFF;
        outputStream.write(n1);
        outputStream.write(n2);
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%02X %02X", n1, n2));
            LOGGER.debug("write2Bytes: " + sb);
        }
    }


    protected void write4Bytes(OutputStream outputStream, int n) throws java.io.IOException {

        // Big-endian, high byte first: 42 writes 00 00 00 2A. For a negative n the arithmetic
        // shift makes n1 negative, but OutputStream.write keeps only the low eight bits, so -1
        // still writes FF FF FF FF.
        int n1 = (n & 0xFF000000) >> 24;
        int n2 = (n & 0x00FF0000) >> 16;
        int n3 = (n & 0x0000FF00) >> 8;
        int n4 = n & 0x000000FF;
        outputStream.write(n1);
        outputStream.write(n2);
        outputStream.write(n3);
        outputStream.write(n4);

        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%02X %02X %02X %02X", n1, n2, n3, n4));
            LOGGER.debug("write4Bytes: " + sb);
        }
    }

    /**
     * a string is composed of the encoded byte-length as 2 bytes and the encoded string-value
     *
     * @param outputStream to write to
     * @param string       the string-value
     * @throws java.io.IOException while write to target
     */
    protected void write2BytesAndString(OutputStream outputStream, String string) throws java.io.IOException {
        // The prefix counts encoded bytes, not chars: in UTF-8 "ü" is one char but two bytes, so
        // the prefix is 00 02. A string over 0xFFFF bytes makes write2Bytes throw before any
        // string byte is written.
        byte[] stringBytes = string.getBytes(CHARSET);
        write2Bytes(outputStream, stringBytes.length);
        outputStream.write(stringBytes);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("writeString: " + string);
        }
    }


    /**
     * write a single value based on the given valueType {@link IppValueType}
     *
     * @param outputStream  to write to
     * @param valueType to determine value's type
     * @param value     the value
     * @throws java.io.IOException while write to target
     */
    public void writeAttributeValue(OutputStream outputStream, int valueType, Object value) throws java.io.IOException {
        // Each case writes a 2-byte value-length and then the value, and the cast throws
        // ClassCastException if the object does not match the tag. For example, integer 42 gives
        // 00 04 00 00 00 2A.
        switch (valueType) {
            case 0x21:  // integer
                Integer integer = (Integer) value;
                write2Bytes(outputStream, 4);
                write4Bytes(outputStream, integer);
                break;
            case 0x41:  // textWithoutLanguage
            case 0x42:  // nameWithoutLanguage
            case 0x44:  // keyword
            case 0x47:  // charset
            case 0x48:  // naturalLanguage
            case 0x49:  // mimeMediaType
                String string = (String) value;
                write2BytesAndString(outputStream, string);
                break;
            case 0x45:  // uri
                // A URI is written as its toString form, with the same length prefix as the string
                // types.
                URI uri = (URI) value;
                String uriString = uri.toString();
                write2BytesAndString(outputStream, uriString);
                break;
            default:
                // Any other tag is rejected, so this method cannot encode attributes of other
                // value types.
                throw new IllegalArgumentException(String.format("value-type %02X not supported: %s", valueType, value.getClass().getSimpleName()));
        }

    }


    /**
     * write the ipp-array-attribute; the first element carries the attribute-name,
     * each further element has a name-length of 0x0000
     * <p>
     * |  value-type (8 bits) | 2 bytes * name-length + name      2 bytes * value-length |  value bytes
     * |  value-type (8 bits) | 2 bytes * name-length (0x0000)   2 bytes * value-length |  value bytes
     * |  value-type (8 bits) | 2 bytes * name-length (0x0000)   2 bytes * value-length |  value bytes
     *
     * @param outputStream   to write to
     * @param ippArrayAttribute the array attribute
     * @throws java.io.IOException while write to target
     */
    protected void writeArrayAttribute(OutputStream outputStream, IppArrayAttribute<?> ippArrayAttribute) throws java.io.IOException {

        int valueType = ippArrayAttribute.valueType;
        List<?> values = (List<?>) ippArrayAttribute.value;
        int len = values.size();

        // An empty array is refused because the attribute name travels with the first element, so
        // without one the name would never be written.
        if (len == 0) throw new IllegalStateException("array has no elements");

        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("write array attribute with %d values", values.size()));

        // For keywords [a, b] this writes 44, the 2-byte name length, the name and 00 01 61, then
        // 44 00 00 00 01 62.
        boolean nameWritten = false;
        for (Object value : values) {
            write1Byte(outputStream, valueType);
            if (nameWritten) {
                write2Bytes(outputStream, 0);
            } else {
                write2BytesAndString(outputStream, ippArrayAttribute.name);
                nameWritten = true;
            }
            writeAttributeValue(outputStream, valueType, value);
        }
    }

    protected void writeAttributesGroup(OutputStream outputStream, IppAttributesGroup ippAttributesGroup) throws java.io.IOException {
        int groupTag = ippAttributesGroup.groupTag;
        List<IppAttribute> ippAttributes = ippAttributesGroup.getAttributes();
        // An empty group throws before its tag is written.
        if (ippAttributes.size() == 0)
            throw new IllegalArgumentException(String.format("list of attributes for group %02X must not be empty", groupTag));

        write1Byte(outputStream, groupTag);
        for (IppAttribute attribute : ippAttributes) {
            // An array attribute writes its own tag and name for each element, so only plain
            // attributes get tag, name and value written here.
            if (attribute instanceof IppArrayAttribute) {
                writeArrayAttribute(outputStream, (IppArrayAttribute<?>) attribute);
            } else {
                write1Byte(outputStream, attribute.valueType);
                write2BytesAndString(outputStream, attribute.name);
                if (attribute.value == null) {
                    throw new IOException(String.format("attribute-value of '%s' is null", attribute.name));
                }
                writeAttributeValue(outputStream, attribute.valueType, attribute.value);
            }
        }
        // This END tag also serves as the end-of-attributes tag of the whole request, since
        // writeTo writes only this one group.
        write1Byte(outputStream, IppAttributesGroup.Tag.END.code);
    }

    /**
     * +-------------------------------------------------------------------+
     * |                          version-number (16 bits)                 |
     * |---------------------------------------------------------+          |
     * |                         operation-id (16 bits)          | request  |
     * |---------------------------------------------------------+          |
     * |                         request-id (32 bits)                        |
     * |---------------------------------------------------------+          |
     * |                        attribute-group                  | 1*       |
     * +-------------------------------------------------------------------+
     * |                              end-of-attributes-tag (8 bits)         |
     * +-------------------------------------------------------------------+
     * |                                data                   |  0+      |
     * +-------------------------------------------------------------------+
     *
     * @param outputStream to write to
     * @throws java.io.IOException while write to target
     */
    public void writeTo(OutputStream outputStream) throws java.io.IOException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("write ipp request to " + outputStream.getClass().getName());
        LOGGER.info(toString());
        // For request-id 7 and operation code 0x000B the header is 01 01 00 0B 00 00 00 07; no
        // document data follows the group.
        write1Byte(outputStream, majorVersion, minorVersion);
        write2Bytes(outputStream, operationCode);
        write4Bytes(outputStream, requestId);
        writeAttributesGroup(outputStream, operationAttributesGroup);
    }

    /**
     * encode the ipp-request as byte-array
     *
     * @return byte[] encoded ipp-request
     * @throws java.io.IOException while write to target
     */
    public byte[] encode() throws java.io.IOException {
        LOGGER.debug("encoding ipp request");
        // The request is buffered in memory so its total size can be logged and the bytes
        // returned; an IOException from writeTo propagates unchanged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(baos);
        LOGGER.info(String.format("encoded ipp request: %d bytes", baos.size()));
        return baos.toByteArray();
    }

    @Override
    public void print(PrintStream printStream) {
        LOGGER.info("print ipp-request");
        printStream.print(String.format("version=%d.%d", majorVersion, minorVersion));
        // The code is shown as four hex digits followed by its enum name.
        printStream.print(String.format(", operation=%04X {%s}", operationCode, IppOperationCode.toIppOperationCode(operationCode).name()));
        printStream.println(String.format(", request-id=%d", requestId));
        // Listing of the attributes is left to the group, under the given heading.
        operationAttributesGroup.print(printStream, "operation-attributes");
    }

    public void saveTextAndBytes(String filenameWithoutSuffix) throws IOException {
        // The encoding runs before saveBytesAndText is called, so an encoding failure surfaces
        // first; this instance is passed as the PrintStreamPrinter, so the text form comes from
        // print.
        IppUtil.saveBytesAndText(encode(), this, IppConfig.logDir, filenameWithoutSuffix, "ipp-request ");
    }

    public void saveTextAndBytes(String subdirectory, String filenameWithoutSuffix) throws IOException {
        // Creates the subdirectory under IppConfig.logDir if needed and appends "-request" to the
        // file name, unlike the one-argument variant.
        File subdirectoryFile = IppUtil.createDirectoryIfNotExists(IppConfig.logDir + File.separator + subdirectory);
        IppUtil.saveBytesAndText(encode(), this, subdirectoryFile.getPath(), filenameWithoutSuffix + "-request", "ipp-request ");
    }
}
