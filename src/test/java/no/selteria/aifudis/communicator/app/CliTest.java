/*
 * Checks that Cli.getValue reads an option given as --name followed by its value and converts it
 * to the requested String, Integer or Boolean type. It also checks that the supplied default comes
 * back when the option is absent, as messageSize is here.
 */
package no.selteria.aifudis.communicator.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CliTest {

    @Test
    public void readsTypedOptionsAndFallsBackToDefault() throws Exception {
        String[] args = { "--alias", "alice", "--sendInterval", "5", "--throwExceptionOnMessageReceived", "true" };
        assertEquals("alice", Cli.getValue("alias", args, String.class, "x"));
        assertEquals(Integer.valueOf(5), Cli.getValue("sendInterval", args, Integer.class, 10));
        assertEquals(Boolean.TRUE, Cli.getValue("throwExceptionOnMessageReceived", args, Boolean.class, false));
        assertEquals(Integer.valueOf(1000), Cli.getValue("messageSize", args, Integer.class, 1000));
    }
}
