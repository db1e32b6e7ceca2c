/*
 * Transfer-Encoding header values, stored in headers as lowercase names.
 */
package de.welreren.spooler.ipp.http;

public enum HttpTransferEncoding {
    CHUNKED,
    IDENTITY;
}
