/*
 * A deflating stream created with sync-flush enabled, so flush pushes out all compressed data
 * pending so far. Because every write is followed by a flush, each chunk reaches the underlying
 * stream at once instead of waiting for the deflater's buffer to fill.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

class FlushDeflaterOutputStream extends DeflaterOutputStream {
    
    FlushDeflaterOutputStream(OutputStream out) {
        super(out, true);
    }
    
    FlushDeflaterOutputStream(OutputStream out, Deflater def) {
        super(out, def, true);
    }
    
    FlushDeflaterOutputStream(OutputStream out, Deflater def, int size) {
        super(out, def, size, true);
    }
     
  
    public void write(byte[] buf, int off, int len) throws IOException {
        super.write(buf, off, len);
        this.flush();
    }
}
