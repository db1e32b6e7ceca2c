package de.welreren.spooler.http.servlet;

/**
 * Error document of a failed upload, written by its own converter as element "error".
 */
public class UploadJobErrorResponse extends RestServletErrorResponse {
}
