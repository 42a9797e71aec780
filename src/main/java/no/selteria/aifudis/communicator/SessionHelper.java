/*
 * Holds the session attribute keys and the ACK bytes shared by the client and server login
 * exchange. closeSession clears a session's login state and closes it, optionally blocking until
 * the close completes.
 */
package no.selteria.aifudis.communicator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IoSession;

public class SessionHelper
{
	private final static Log log = LogFactory.getLog(SessionHelper.class);
	protected static final String ALIAS_KEY = "alias";
	protected static final String LOGGED_IN_KEY = "loggedIn";

	protected final static byte[] ACK = "ACK".getBytes();
	protected static final String ACK_LATCH_KEY = "ackLatch";

	protected static void closeSession(IoSession ioSession, boolean waitForClosed)
	{
		if (ioSession == null) return;
		String alias = (String) ioSession.getAttribute(ALIAS_KEY);
		if (log.isDebugEnabled()) log.debug("[" + alias + "] Closing session " + ioSession);
		// Removing these first means any message still arriving on this session finds no login
		// flag and takes the "out of session" path.
		ioSession.removeAttribute(ALIAS_KEY);
		ioSession.removeAttribute(LOGGED_IN_KEY);
		try
		{
			// A session that is already disconnected is left as is, but the finally block still
			// logs completion.
			if (!ioSession.isConnected()) return;
			CloseFuture closeFuture = ioSession.close(true);
			// When the caller does not wait, the close proceeds asynchronously and the returned
			// future is dropped.
			if (!waitForClosed) return;
			try
			{
				closeFuture.await();
				if (!closeFuture.isClosed()) log.warn("Unable to close session " + ioSession);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		finally
		{
			if (log.isDebugEnabled()) log.debug("[" + alias + "] Done closing session " + ioSession);
		}
	}
}
