import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class CompressionTest {

    // Each flush must make all data written so far readable, without closing the stream.
    @Test
    public void flushedDataInflatesBeforeTheStreamEnds() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        CompressingOutputStream out = new CompressingOutputStream(wire);
        String sent = "";
        // Letters at random compress to more than one buffer.
        StringBuilder noise = new StringBuilder();
        for (Random random = new Random(1); noise.length() < 3000;) {
            noise.append((char)('a' + random.nextInt(26)));
        }
        for (String chunk : new String[] {"first chunk ", "second, second, second ", noise.toString(), "x"}) {
            out.write(chunk.getBytes("utf-8"));
            out.flush();
            sent += chunk;
            byte[] got = new byte[sent.length()];
            new DataInputStream(new DecompressingInputStream(
                    new ByteArrayInputStream(wire.toByteArray()))).readFully(got);
            assertEquals(sent, new String(got, "utf-8"));
        }
    }

    // Each write must be readable at once, and the stream must take further writes.
    @Test
    public void flushDeflaterTakesMoreThanOneWrite() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        FlushDeflaterOutputStream out = new FlushDeflaterOutputStream(wire);
        out.write("first ".getBytes("utf-8"));
        out.write("second".getBytes("utf-8"));
        byte[] got = new byte[12];
        new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(wire.toByteArray()))).readFully(got);
        assertEquals("first second", new String(got, "utf-8"));
    }
}
