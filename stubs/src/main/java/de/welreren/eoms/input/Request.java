/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use.
 */
package de.welreren.eoms.input;

/** A request answered by the EOMS input service, with its body. */
public class Request<B> {

    private final B body;

    public Request(B aBody) {
        body = aBody;
    }

    public B getBody() {
        return body;
    }
}
