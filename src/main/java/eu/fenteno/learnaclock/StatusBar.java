package eu.fenteno.learnaclock;

/**
 * Interface for the MainActivity to show a status message, e.g. 
 * for the current exercise info. 
 */
public abstract interface StatusBar {

    /**
     * Set the status message to display.
     * @param msg the message text
     */
    void setStatus(String msg);

}
