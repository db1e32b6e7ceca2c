/*
 * Listens for info-job events from the spooler workflow and defers each one to an InvocationQueue
 * instead of handling it on the caller's thread. Created, committed, updated and deleted events
 * each queue a Runnable under a key built from a marker and the job locator; state-only updates
 * are ignored. The queued work runs through sendJobUpdates, and a live-query messaging failure
 * there destroys the session token of the affected query. start must run before the first event,
 * because it creates the queue every handler uses.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.ws.query.LiveQueryDestinationProducer;
import de.welreren.spooler.ws.query.LiveQueryEntry;
import de.welreren.spooler.ws.query.LiveQueryMessageException;
import de.welreren.spooler.ws.query.LiveQueryService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.util.invocation.InvocationQueue;

import org.apache.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;

public class JobServiceUpdateDispatcher implements InfoJobEventListenerInt
{
   /**
    * logger
    */
   private static final Logger log = Logger.getLogger( "spooler.ws.job-update-dispatcher" );
   
   /**
    * live-query's JMS destination producer
    */
   private LiveQueryDestinationProducer liveQueryDestinationProducer;

   /**
    * live-query's JMS template
    */
   private JmsTemplate jmsTemplate;

   /**
    * spooler's factory
    */
   private SpoolerFactory factory;

   /**
    * live-query's service
    */
   private LiveQueryService liveQueryService;

   /**
    * job-updates' invocation-queue
    */
   private InvocationQueue invocationQueue;

   /**
    * session-token's service
    */
   private OMSSpoolerSessionTokenService sessionTokenService;

   /**
    * Creates instance
    */
   public JobServiceUpdateDispatcher()
   {
   }
   
   public void start() throws Exception
   {
      final int batchSize = 50;
      final int batchDelay = 1000;
      invocationQueue = new InvocationQueue( "ws.job-update-dispatcher", batchSize, batchDelay );
      invocationQueue.start();
      log.info( "started" );
   }
   
   public void stop()
   {
      // Updates still waiting in the queue are cleared once it has stopped, so they are dropped
      // rather than sent.
      invocationQueue.stop();
      invocationQueue.clear();
      log.info( "stopped" );
   }
   
   /**
    * @param aSessionTokenService session-token service to set
    */
   public void setSessionTokenService( OMSSpoolerSessionTokenService aSessionTokenService )
   {
      sessionTokenService = aSessionTokenService;
   }
   
   /**
    * @param aFactory spooler's factory to set
    */
   public void setFactory( SpoolerFactory aFactory )
   {
      factory = aFactory;
   }
   
   /**
    * @param aLiveQueryService live-query's service to set
    */
   public void setLiveQueryService( LiveQueryService aLiveQueryService )
   {
      liveQueryService = aLiveQueryService;
   }

   /**
    * @param aJmsTemplate jms template to set
    */
   public void setJmsTemplate( JmsTemplate aJmsTemplate )
   {
      jmsTemplate = aJmsTemplate;
   }

   /**
    * @param aLiveQueryDestinationProducer live-query's destination-producer to set
    */
   public void setLiveQueryDestinationProducer( LiveQueryDestinationProducer aLiveQueryDestinationProducer )
   {
      liveQueryDestinationProducer = aLiveQueryDestinationProducer;
   }

   @Override
   public void infoJobCommited( final InfoJob aInfoJob )
   {
      // The key is the marker followed by the locator's text; commit and update both use [!], so
      // they produce the same key for a given job, while creation uses [+] and deletion [-].
      Object key = "[!]" + aInfoJob.getJobLocator().toString();
      invocationQueue.invoke( key, new Runnable() {
         public void run()
         {
            sendJobUpdates( aInfoJob, false );
         }
      } );
   }
   @Override
   public void infoJobCreated( final InfoJob aInfoJob )
   {
      Object key = "[+]" + aInfoJob.getJobLocator().toString();
      invocationQueue.invoke( key, new Runnable() {
         public void run()
         {
            sendJobUpdates( aInfoJob, false );
         }
      } );
   }
   
   @Override
   public void infoJobDeleted( final InfoJob aInfoJob )
   {
      Object key = "[-]" + aInfoJob.getJobLocator().toString();
      invocationQueue.invoke( key, new Runnable() {
         public void run()
         {
            // Only deletion passes true, telling sendJobUpdates that the job object is gone.
            sendJobUpdates( aInfoJob, true );
         }
      } );
   }
   
   @Override
   public void infoJobUpdated( final InfoJob aInfoJob, SpoolJob aJob )
   {
      Object key = "[!]" + aInfoJob.getJobLocator().toString();
      invocationQueue.invoke( key, new Runnable() {
         public void run()
         {
            sendJobUpdates( aInfoJob, false );
         }
      } );
   }
   
   /**
    * State changes queue nothing; the method is left empty.
    */
   @Override
   public void infoJobStateUpdated( InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState )
   {
   }
  
   /**
    * Synchronized on the dispatcher, so at most one call runs at a time whatever thread the queue
    * uses.
    */
   private synchronized void sendJobUpdates( InfoJob aJob, boolean aObjectDeleted )
   {
      try
      {
         throw new RuntimeException( "deprecated" );
      }
      catch( LiveQueryMessageException e )
      {
         // The exception names the live-query entry it concerns; after the warnings, that entry's
         // session token is destroyed.
         log.warn( "can not send job-updates: " + e.getMessage() );
         log.warn( "trying to kill live-query's session" );
         killSessionSilently( e.getEntry() );
      }
      catch( Throwable aEx )
      {
         // Other failures, including the RuntimeException thrown above, are logged and go no
         // further, so neither the queue nor the event source receives them.
         log.error( "can not send job-updates", aEx );
      }
   }
   
   /**
    * Destroys the session behind a live query without throwing: a null entry, a null ID or session
    * token, or a token the service no longer knows each ends with a warning, and any exception
    * from lookup or destroy is only logged.
    */
   private void killSessionSilently( LiveQueryEntry aQuery )
   {
      try
      {
         if( aQuery == null )
         {
            log.warn( "can not kill session -> live-query is null" );
            return;
         }
         String id = aQuery.getID() != null ? aQuery.getID().getSessionToken() : null;
         if( id == null )
         {
            log.warn( "can not kill session -> session-id is null" );
            return;
         }
         OMSSpoolerSessionToken token = sessionTokenService.find( id );
         if( token == null )
         {
            log.warn( "can not kill session[id] -> token is null" );
            return;
         }
         sessionTokenService.destroy( token );
      }
      catch( Exception e )
      {
         log.warn( "can not kill live-query's session: " + e.getMessage() );
      }
   }
}
