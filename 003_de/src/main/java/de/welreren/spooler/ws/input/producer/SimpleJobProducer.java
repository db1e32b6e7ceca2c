package de.welreren.spooler.ws.input.producer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.input.TransactionStatus;
import de.welreren.spooler.ws.input.exception.InputException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * interface to be used by clients to add data, commit and rollback jobs
 */
public class SimpleJobProducer {

    /**
     * Each instance builds its own Spring context from this classpath file. Commit and rollback
     * close it.
     */
    private static final String[] CONTEXT_FILES = new String[] { "oms.remote.http.xml" };

    /**
     * ctx of spring
     */
    private ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(CONTEXT_FILES);

    /**
     * sleep-time in milliseconds
     */
    private static final int SLEEP_TIME = 200;
    
    /**
     * producer
     */
    private JobProducer producer;

    /**
     * name of the job-data
     */
    private String urlName;


    /**
     * create a new producer
     * 
     * @throws Exception 
     */
    public SimpleJobProducer() throws Exception {
        // The bean name must exist in the context file, and the cast fails if the bean is not a
        // JobProducerFactory.
        JobProducerFactory factory = (JobProducerFactory) ctx.getBean("jobProducerFactoryHttp");
        // create a producer as protected interface...
        this.producer = factory.getProducer(new HashMap<String, String>());
    }

    /**
     * add-url method for one file
     *
     * @param aURL 
     *          the URL which shall be transfered
     */
    public void addJobData(URL aURL) throws InputException {
    	// Default job-data name. It is also remembered for commit(Map).
    	urlName = "in";
    	addJobData(aURL, urlName);
    	
    }

    /**
     * add-url method for one file
     *
     * @param aURL 
     *          the URL which shall be transfered
     * @param aName 
     *          the name of the job-data
     */
    public void addJobData(URL aURL, String aName) throws InputException {
        if(producer == null) {
            throw new InputException("this producer is terminated - create new one");
        }
    	// Only the last added name is remembered. If several items were added, commit(Map) commits
    	// only the last one.
    	urlName = aName;
        this.producer.addJobData(aURL, aName);
    }

    /**
     * commit method
     * 
     * @param aProperties
     *            the properties to commit
     */
    public JobLocator commit(Map<String, String> aProperties) throws InputException {
        // Without a prior addJobData the remembered name is null.
        return commit(urlName, aProperties);
    }

    /**
     * commit method
     *
     * @param aName
     *        the name of the item, which shall be committed into the spooler
     *
     * @param aProperties
     *          the properties to commit
     */
    public JobLocator commit(String aName, Map<String, String> aProperties) throws InputException {
        if(producer == null) {
            throw new InputException("this producer is terminated - create new one");
        }
        try {
            // check transaction state
            TransactionStatus status = producer.getStatus();
            // Polls every 200 ms for as long as the status stays RUNNING, with no upper limit. The
            // status is read a second time before the first sleep.
            while (TransactionStatus.RUNNING.equals(status)) {
                // wait until transaction is completed
                status = this.producer.getStatus();
                if (TransactionStatus.RUNNING.equals(status)) {
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        throw new InputException(e);
                    }
                }
            }
            // roll back and throw exception if not ready to commit
            if (!TransactionStatus.READY_TO_COMMIT.equals(status)) {
                if (TransactionStatus.NEW.equals(status)) {
                    this.producer.rollback("no jobs added");
                    throw new InputException("no jobs added");
                }

                this.producer.rollback("Transaction Status is ERROR");
                throw new InputException("Transaction ERROR");
            }
            // commit job
            return this.producer.commit(aName, aProperties);
        } finally {
            // Runs on success and on failure alike. The context is closed and the producer
            // dropped, so the instance is single-use. The two assignments below are outside the if
            // and always run.
            if (ctx != null)
                try {
                    ctx.close();
                } catch (Throwable t) {
                    // Okay do nothing..
                }
                ctx = null;
                this.producer = null;
        }
    }


    /**
     * rollback method
     */
    public void rollback(String aMessage)  {
        // A second rollback, or one after commit, does nothing.
        if(producer == null) {
            return;
        }
        try{
            // rollback job
            this.producer.rollback(aMessage);
        } finally {
            if (ctx != null)
                try {
                    ctx.close();
                } catch (Throwable t) {
                    // Okay do nothing..
                }
                ctx = null;
                this.producer = null;
        }
    }


}
