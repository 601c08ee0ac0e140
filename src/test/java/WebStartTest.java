/*
 * Drives the Swing window as a user would. It builds WebStart on the event thread, types a command
 * into its text field and clicks Run, then checks that the HTTP proxy on the chosen port tunnels
 * to the echo server and that the console text area shows the client's messages. It reuses
 * HttpsTunnelTest's servers and helpers, and at the end puts back the System.out it found at the
 * start and disposes of the window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.PrintStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The window, typed into as a user would (needs a display: xvfb-run). */
public class WebStartTest {

    @Test
    public void commandFromTheFieldStartsTheTunnel() throws Exception {
        HttpsTunnelTest.startServers();
        PrintStream stdout = System.out;
        WebStart[] window = new WebStart[1];
        // The window is built on the event dispatch thread. The one-element array lets the lambda
        // hand the window out.
        SwingUtilities.invokeAndWait(() -> window[0] = new WebStart(false));
        try {
            int port = HttpsTunnelTest.freePort();
            // The scroll bars hold buttons too.
            JButton run = find(window[0].getContentPane(), JButton.class, "Run");
            SwingUtilities.invokeAndWait(() -> {
                find(window[0].getContentPane(), JTextField.class, null).setText(
                        "localhost:" + HttpsTunnelTest._stubA + " h:" + port + " u:alice p:secret");
                run.doClick();
            });
            assertEquals("Running", run.getText());
            Socket s = HttpsTunnelTest.connect(port, "CONNECT 127.0.0.1:" + HttpsTunnelTest._echo + " HTTP/1.1\r\n\r\n");
            assertTrue(HttpsTunnelTest.head(s.getInputStream()).startsWith("HTTP/1.0 200 "));
            HttpsTunnelTest.assertEchoes(s);
            JTextArea console = find(window[0].getContentPane(), JTextArea.class, null);
            // Waits up to 50 × 100 ms = 5 seconds for the line about closing the echo connection,
            // which can appear only after assertEchoes has closed its socket.
            for (int i = 0; i < 50 && !console.getText().contains("Closing 127.0.0.1"); i++) {
                Thread.sleep(100);
            }
            assertTrue(console.getText(), console.getText().contains("ready to accept connections"));
            assertTrue(console.getText(), console.getText().contains("Closing 127.0.0.1"));
        } finally {
            System.setOut(stdout);
            window[0].dispose();
        }
    }

    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // Searches depth first and returns the first match in component order. A non-null text
            // is read through a JButton cast, so text matching works only when type is JButton or
            // a subclass.
            if (type.isInstance(child) && (text == null || text.equals(((JButton)child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container)child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
