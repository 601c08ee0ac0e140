import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

class CompressingOutputStream extends DeflaterOutputStream {
    private static final byte[] EMPTYBYTEARRAY = new byte[0];
    
    public CompressingOutputStream(OutputStream os) {
        super(os, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
    }
    
    /**
     * On "flush" the deflater is forced to emit all pending data
     * (by switching the compression level, then draining what did not fit in
     * one buffer) before the underlying stream is flushed.
     */
    public void flush() throws IOException {
        def.setInput(EMPTYBYTEARRAY, 0, 0);
        def.setLevel(Deflater.NO_COMPRESSION);
        deflate();
        def.setLevel(Deflater.DEFAULT_COMPRESSION);
        deflate();
        for (int len; (len = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0;) {
            out.write(buf, 0, len);
        }
        out.flush();
    }
}
