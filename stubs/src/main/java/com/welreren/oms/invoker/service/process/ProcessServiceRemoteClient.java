/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.process;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Receives the process updates of one session: listens on the JMS queue named by the session
 * token and hands each message to the listener.
 */
public class ProcessServiceRemoteClient {

  private String sessionToken;
  private ConnectionFactory factory;
  private MessageListener messageListener;
  private Connection connection;

  public void setSessionToken(String aSessionToken) { sessionToken = aSessionToken; }

  public void setFactory(ConnectionFactory aFactory) { factory = aFactory; }

  public void setMessageListener(MessageListener aListener) { messageListener = aListener; }

  public synchronized void start() throws JMSException {
    connection = factory.createConnection();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer consumer = session.createConsumer(session.createQueue(sessionToken));
    consumer.setMessageListener(messageListener);
    connection.start();
  }

  public synchronized void stop() throws JMSException {
    if (connection != null) {
      try {
        connection.close();
      } finally {
        connection = null;
      }
    }
  }
}
