import javax.swing.JTextArea;

/** This class is used to send console data (to be displayed)
 *  out of a seperate thread (the thread that reads a pipe).
 */
class ConsoleSendData implements Runnable {
    private String _data;
    JTextArea _textArea;
    
    ConsoleSendData(JTextArea textArea, byte[] buffer, int len) {
        _textArea = textArea;
        _data = new String(buffer, 0, len);
    }
    public void run() {
      _textArea.append(_data);
      _textArea.setCaretPosition(_textArea.getDocument().getLength());
      // Remove old data if too much data
      int fullLen = 10000, threshold = 500;
      int removeLen = _textArea.getDocument().getLength() - fullLen;
      if (removeLen >= threshold) {
        _textArea.replaceRange(  "", 0, removeLen);
      }
    }
}
