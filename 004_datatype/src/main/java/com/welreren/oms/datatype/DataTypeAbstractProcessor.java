package com.welreren.oms.datatype;

import com.welreren.oms.datatype.util.ConverterUtil;
import com.welreren.oms.datatype.util.URLUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class analyzes a header and returns a list of matches.
 */
abstract class DataTypeAbstractProcessor<T, E extends Throwable> {

    private static final String UNKNOWN_TYPE = "TEXT";
    private static final String PARSER_ID_NONE = "none";

    private final List<Matcher> matchers = Arrays.asList(
            matchString("POSTSCRIPT", PARSER_ID_NONE, s -> s.startsWith("%!PS-Adobe-")),
            matchString("JETFORM", "jetformVariableParser", s -> s.regionMatches(true, 0, "^JOB", 0, 4)),
            matchString("AFP", PARSER_ID_NONE, s -> s.startsWith("Z")),
            matchString("XPS", PARSER_ID_NONE, s -> s.startsWith("PK\u0003\u0004")),
            matchString("ZPL", PARSER_ID_NONE, s ->
                    s.startsWith("^XA") ||
                            s.startsWith("~DG") ||
                            s.startsWith("~DY") ||
                            s.startsWith("~DB") ||
                            s.startsWith("~DE") ||
                            s.startsWith("~DS") ||
                            s.startsWith("~DT") ||
                            s.startsWith("~DU") ||
                            s.startsWith("~JA") ||
                            s.startsWith("~SD")
            ),
            matchString("PCL", PARSER_ID_NONE, s -> (s.startsWith("\u001BE") || s.startsWith("\u001B%-12345X")) && !s.contains("@PJL")),
            matchString("PJL", "pjlVariableParser", s -> (s.startsWith("\u001BE") || s.startsWith("\u001B%-12345X")) && s.contains("@PJL")),
            matchString("PDF", PARSER_ID_NONE, s -> s.startsWith("%PDF")),
            matchString("XML", "xmlVariableParser", s -> s.startsWith("<?xml")),
            matchString("SAPXFP", "sapxfpVariableParser", s -> {
                String u = s.toUpperCase();
                return s.startsWith("<?xml") && u.contains("<XFPJOB") && u.contains("<XFPDOC") && u.contains("<HEADER") && u.contains("<GENERAL");
            }),
            matchString("SAPGOF", "sapgofVariableParser", s -> s.startsWith("*MAJOR=")),
            matchString("XTF", PARSER_ID_NONE, s -> s.startsWith("<?xml") && s.toLowerCase().contains("<xtf")),
            matchString("ZIP", PARSER_ID_NONE, s -> s.startsWith("PK\u0007\u0008") || s.startsWith("PK00")),
            matchString("RDI", "rdiVariableParser", s -> s.startsWith("H046") || s.startsWith("\uFEFFH046")),
            matchBytes("GZIP", PARSER_ID_NONE, b -> b.length > 2 && b[0] == 31 && b[1] == -117 && b[2] == 8)
    );

    public DataTypeAbstractProcessor() {
    }

    /**
     * Process one header.
     *
     * @param aHeader Byte-Header
     * @param aURL    Url to the whole file
     * @return The list with the found matches
     */
    @NotNull
    protected List<T> process(byte[] aHeader, @Nullable URL aURL) throws E {
        List<T> result = new ArrayList<>();
        Factory<T, E> factory = createFactory(aHeader, aURL);
        if (aHeader != null) {
            result.addAll(process(ConverterUtil.convert(aHeader, aHeader.length), aHeader, factory));
        }
        if (result.isEmpty()) {
            if (aURL == null) {
                throw factory.createException("no Url (and no sufficient header)");
            }
            // Read content from URL
            final String dataString;
            final byte[] dataBytes;
            try {
                dataString = URLUtil.readStringFromURL(aURL);
                dataBytes = URLUtil.readBytesFromURL(aURL);
            } catch (Exception e) {
                throw factory.createException(String.format("Problem occurred connecting to Url (and no sufficient header) %s", aURL), e);
            }
            if (dataBytes == null) {
                throw factory.createException(String.format("Problem occurred getting the data from %s", aURL));
            }
            result.addAll(process(dataString, dataBytes, factory));
            if (result.isEmpty()) {
                result.add(factory.createItem(UNKNOWN_TYPE, PARSER_ID_NONE));
            }
        }
        return result;
    }

    @NotNull
    protected abstract Factory<T, E> createFactory(byte[] aHeader, @Nullable URL aURL);

    /**
     * Process one header.
     *
     * @param aDataString Header as String
     * @param aDataBytes  Header als Byte-Array
     * @return The list with the found matches
     */
    @NotNull
    private List<T> process(@NotNull String aDataString, byte[] aDataBytes, @NotNull Factory<T, E> aFactory) throws E {
        List<Matcher> matched = matchers.stream()
                .filter(matcher -> matcher.matches(aDataString, aDataBytes))
                .collect(Collectors.toList());
        List<T> result = new ArrayList<>();
        for (Matcher m : matched) {
            result.add(aFactory.createItem(m.dataType, m.variableParser));
        }
        return result;
    }

    @NotNull
    private Matcher matchString(@NotNull String aType, @NotNull String aVariableParserId, @NotNull Predicate<String> aPredicate) {
        return new Matcher(aType, aVariableParserId, aPredicate, ignored -> true);
    }

    @NotNull
    private Matcher matchBytes(@NotNull String aType, @NotNull String aVariableParserId, @NotNull Predicate<byte[]> aPredicate) {
        return new Matcher(aType, aVariableParserId, ignored -> true, aPredicate);
    }

    private static class Matcher {

        private final String dataType;
        private final String variableParser;
        private final Predicate<String> stringPredicate;
        private final Predicate<byte[]> bytesPredicate;

        // ==================================================================================
        // Konstruktion
        // ==================================================================================

        private Matcher(@NotNull String aDataType, @NotNull String aVariableParser, @NotNull Predicate<String> aStringPredicate, @NotNull Predicate<byte[]> aBytesPredicate) {
            dataType = aDataType;
            variableParser = aVariableParser;
            stringPredicate = aStringPredicate;
            bytesPredicate = aBytesPredicate;
        }

        // ==================================================================================
        // Methoden
        // ==================================================================================

        private boolean matches(@NotNull String aDataString, byte[] aDataBytes) {
            return stringPredicate.test(aDataString) && bytesPredicate.test(aDataBytes);
        }
    }

    protected interface Factory<T, E extends Throwable> {
        @NotNull
        T createItem(@NotNull String aDataType, @NotNull String aVariableParserId) throws E;
        @NotNull
        E createException(@NotNull String aMessage);
        @NotNull
        E createException(@NotNull String aMessage, @NotNull Exception aException);
    }
}
