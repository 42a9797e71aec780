package no.selteria.aifudis.communicator;

/**
 * Interface to be implemented by classes that want to listen to the
 * connectivity state of the client that executes the corresponding
 * AifudisSessionHandler.
 * 
 */
public interface SessionListener
{
	/**
	 * Method that will be called every time the client operating the
	 * corresponding AifudisSessionHandler will enter or exit connected state.
	 * 
	 * @param isConnected
	 *            true if the client is connected to the server, false if it is
	 *            disconnected
	 * @param sessionHandler
	 *            the AifudisSessionHandler for which the client state
	 *            changed
	 */
	public void connected(boolean isConnected, AifudisSessionHandler sessionHandler);
}
