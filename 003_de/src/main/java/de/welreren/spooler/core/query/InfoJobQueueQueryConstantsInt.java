package de.welreren.spooler.core.query;

/**
 * Konstanten, die fÃ¼r Prevayler-Queries verwendet werden, mit denen Infojobs aktiviert oder passiviert
 * werden oder das Property gesetzt/gelesen wird, das den aktuellen Status eines Jobs vorhÃ¤lt
 */
public interface InfoJobQueueQueryConstantsInt {

    /**
     * SchlÃ¼ssel fÃ¼r das Property, das fÃ¼r einen Job den Status vorhÃ¤lt
     */
    Integer STATE_KEY = new Integer(10);

    /**
     * der Status eines Jobs, der aktiv ist
     */
    Integer ACTIVATED_STATE_VALUE = new Integer(10);

    /**
     * der Status eines Jobs, der zurÃ¼ckgestellt wurde
     */
    Integer PASSIVATED_STATE_VALUE = new Integer(20);

}
