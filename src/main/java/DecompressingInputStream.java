import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 *    Counterpart of CompressingOutputStream: inflates raw deflate data.
 */
class DecompressingInputStream extends InflaterInputStream {

    public DecompressingInputStream(InputStream is) {
        super(is, new Inflater(true));
    }
}
