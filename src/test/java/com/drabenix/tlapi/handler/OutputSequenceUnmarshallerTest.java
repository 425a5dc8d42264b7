/*
 * Builds a binary output sequence by hand and checks that OutputSequenceUnmarshaller hands a
 * warning event to the handler's notify with WARNING priority. The bytes are the protocol header,
 * a fixed four-byte block, an empty protocol string and node id 0. Then come an event code and two
 * length-prefixed strings, "c" and "m". An anonymous OutputSequenceByPass collects every priority
 * it is notified with, and the test expects exactly one, WARNING.
 */
package com.drabenix.tlapi.handler;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.xml.io.Marshalling;
import com.drabenix.xml.io.OutputSequenceByPass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OutputSequenceUnmarshallerTest
{
    @Test
    public void warningIsDeliveredAsAWarning() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes shorts and ints big-endian.
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(Marshalling.PROTOCOL_HEADER);
        out.write(new byte[] { 0, 1, 0, 0 });
        out.writeShort(0); // protocol string
        out.writeInt(0); // node id
        // The event code under test.
        out.writeShort(0x7FEA);
        // Each string is a short byte count followed by the bytes: 1 then "c", and 1 then "m".
        out.writeShort(1);
        out.writeBytes("c");
        out.writeShort(1);
        out.writeBytes("m");
        final List<ErrorPriority> priorities = new ArrayList<ErrorPriority>();
        new OutputSequenceUnmarshaller(new OutputSequenceByPass()
        {
            public void notify(ErrorPriority priority, TLException problem)
            {
                priorities.add(priority);
            }
        }, new ByteArrayInputStream(bytes.toByteArray())).process();
        // Exactly one notification is expected. A second one, or a different priority, fails the
        // test.
        assertEquals(List.of(ErrorPriority.WARNING), priorities);
    }
}
