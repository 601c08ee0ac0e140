import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class CompressionTest {

    // Each flush must make all data written so far readable, without closing the stream.
    @Test
    public void flushedDataInflatesBeforeTheStreamEnds() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        CompressingOutputStream out = new CompressingOutputStream(wire);
        String sent = "";
        for (String chunk : new String[] {"first chunk ", "second, second, second ", "x"}) {
            out.write(chunk.getBytes("utf-8"));
            out.flush();
            sent += chunk;
            byte[] got = new byte[sent.length()];
            new DataInputStream(new DecompressingInputStream(
                    new ByteArrayInputStream(wire.toByteArray()))).readFully(got);
            assertEquals(sent, new String(got, "utf-8"));
        }
    }
}
