package no.selteria.aifudis.communicator;

/**
 * Interface to be implemented by classes that want to listen to the delivery of
 * a message handled by an AifudisSessionHandler.
 * 
 */
public interface MessageSentListener
{
	/**
	 * Method invoked by the AifudisSessionHandler when the specified message is
	 * delivered. The method is called by a service-initiated thread.
	 * 
	 * @param message
	 *            message contents
	 * @param targetAlias
	 *            alias of the client to which this message was delivered
	 */
	public void messageSent(byte[] message, String targetAlias);
}
