package no.selteria.aifudis.communicator;

/**
 * Interface to be implemented by classes that wants to listen to incoming
 * messages on an AifudisSessionHandler
 * 
 */
public interface MessageListener
{
	/**
	 * Method invoked by the AifudisSessionHandler when a message is received.
	 * The method is called by a service-initiated thread.
	 * 
	 * @param message
	 *            message contents
	 * @param sourceAlias
	 *            alias of the client from which this message originated
	 */
	public void messageReceived(byte[] message, String sourceAlias);
}
