/*
 * A scroll pane that redirects System.out into a pipe. A background thread reads the other end of
 * the pipe and hands each chunk to the Swing event thread, which appends it to a read-only text
 * area. Constructing the pane replaces System.out for the whole process, so anything printed
 * afterwards appears in the pane instead of the original console.
 */
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** This class captures console output, and presents it to the user in a text area.
*/
public class ConsoleW extends JScrollPane {

    PipedInputStream piOut;
    PipedOutputStream poOut;
    JTextArea textArea = new JTextArea();
    
    public ConsoleW() throws IOException
    {
      setViewportView(textArea);

      // Connect System.out to textArea
      piOut = new PipedInputStream();
      poOut = new PipedOutputStream(piOut);
      // Autoflush is on, so each println reaches the pipe, and so the text area, right away.
      PrintStream ps = new PrintStream(poOut, true);
      System.setOut(ps);
      
      textArea.setEditable(false);
      textArea.setRows(25);
      textArea.setColumns(60);
      
      (new ReaderThread(piOut)).start();
    }

    /** This main emthod is only used for testing
    */
    public static void main(String[] args)  {
        try {
            new ConsoleW();
            System.out.println("Started");
            while (true)
            {
                // print(int) writes the numeric code of each byte read, such as 65 for "A",
                // through the redirected stream.
                int ch = System.in.read();
                System.out.print(ch);
            }
        } catch(IOException ioe) {}
    }
    
    class ReaderThread extends Thread
    {
        PipedInputStream pi;
        ReaderThread(PipedInputStream pi)
        {
          this.pi=pi;
        }
        public void run()
        {
            // The buffer is reused on every read. This is sound because ConsoleSendData copies the
            // bytes into a String in its constructor, before invokeLater returns.
            final byte[] buffer = new byte[1024];
            while (true)
            {
              try
              {
                while (true)
                {
                  final int len=pi.read(buffer);
                  // -1 means the writing end was closed, so the thread ends.
                  if(len==-1)
                  {
                    return;
                  }
                  SwingUtilities.invokeLater( new ConsoleSendData(textArea, buffer, len) );
                }
              } catch(IOException ioe) {
                  // Hmm, if it was closed, we should exit, but can we establish that?
                  try
                  {
                    // After a read failure the thread pauses one second and then resumes reading,
                    // instead of ending.
                    Thread.sleep(1000);
                  }
                  catch (InterruptedException ie)
                  {
                  }
              }
            }
        }
    } 
}
