/*
 * Checks that FifoQueue evicts its oldest OI pair when full, and how SendXmlFile rewrites the
 * shared SA record from SosaBatchClientTest when it has no objectdata and when the tunnel name is
 * short.
 */
package net.brimedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The OI queue, an SA record with no objectdata, a short tunnel name. */
public class SendXmlFileTest {

    @Test
    public void fullQueueDropsOldestPairAndReturnsItsOi() {
        FifoQueue queue = new FifoQueue(2);
        assertEquals(-1, queue.offer("000001", "t1"));
        assertEquals(-1, queue.offer("000002", "t2"));
        // With capacity 2 the first two offers return -1, and the third evicts "000001" and
        // returns that OI as the number 1.
        assertEquals(1, queue.offer("000003", "t3"));
        assertEquals(-1, queue.indexOf("000001"));
        assertEquals("t2", queue.returnElement2(queue.indexOf("000002")));
    }

    @Test
    public void saRecordWithUnknownOiTakesCurrentTime() {
        PrintStream systemOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stdout is captured to check the notice for an OI with no objectdata; finally restores it
        // even if the call throws.
        System.setOut(new PrintStream(out, true));
        String sa;
        try {
            sa = new SendXmlFile().reformatObjectData(SosaBatchClientTest.SA);
        } finally {
            System.setOut(systemOut);
        }
        assertEquals("Objectdata not found for SA OI=000042 use current time\n", out.toString());
        // The header lies between "<usermsg>", which is 9 characters, and the device suffix plus
        // OI.
        String header = sa.substring(sa.indexOf("<usermsg>") + 9, sa.indexOf("ABC1DEF000042"));
        // The header must be SA plus 14 digits but differ from the record's own time, which shows
        // the current time was used.
        assertTrue(header, header.matches("SA\\d{14}") && !header.equals("SA20150114080432"));
    }

    @Test
    public void shortTunnelNameIsPaddedInSaUserMessage() {
        SendXmlFile sendFile = new SendXmlFile();
        sendFile.setTunnelName("AB");
        // Keeping the record's own timestamp makes the expected user message fixed.
        sendFile.setReplaceTimeStamps(false);
        String sa = sendFile.reformatObjectData(SosaBatchClientTest.SA);
        // "AB" is padded with spaces to seven characters, the width of "ABC1DEF", before the OI.
        assertTrue(sa, sa.contains("<usermsg>SA20150114080432AB     000042 ALARM</usermsg>"));
        assertTrue(sa, sa.contains("<devicename>AB</devicename>"));
    }
}
