/*
 * Swing front end that opens a window holding a console and, unless a launch command was given, a
 * command field and Run button. onConnect turns a command into arguments, installs a popup
 * authenticator and starts an HttpsTunnel with them. main checks the Java version, builds the
 * window, then either runs the launch arguments or prints usage hints and waits for a typed
 * command. main then sleeps forever to keep the process alive.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Authenticator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *    Starts HTTPS tunnel from WebStart.
 */
public class WebStart extends JFrame
{
   private JTextField _cmdField;
   private static String [] _mainArgs;
   
   /**
    *    Creates the WebStart dialog.
    *    @param run is true if a command was given at start; the command
    *    panel is then not shown.
    */
   WebStart(boolean run)
   {
      super("Barracuda HTTPS Tunnel Client Version 2.7");
      // Closing the window ends the process.
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      // If ConsoleW cannot be created, the constructor returns early and the frame is never laid
      // out or shown.
      ConsoleW con;
      try {
         con = new ConsoleW();
      } catch (IOException e) {
         return;
      }

      JPanel p = new JPanel();
      
      JButton connect = new JButton("Run");
      connect.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // The button is passed along so onConnect can disable and relabel it.
               onConnect((JButton)e.getSource());
            }
         } 
      );

      _cmdField = new JTextField();

      p.setLayout(new BorderLayout());
      p.add(new JLabel("Command:"), BorderLayout.WEST);
      p.add(_cmdField, BorderLayout.CENTER);
      p.add(connect, BorderLayout.EAST);

      Container cp = getContentPane();
      cp.setLayout(new BorderLayout());
      cp.add(con, BorderLayout.CENTER);
      if (!run)
         cp.add(p, BorderLayout.SOUTH);
      
      pack();
      setLocationRelativeTo(null);
      setVisible(true);
   }
   
   /**
    *    Executes command.
    */
   void onConnect(JButton button)
   {
      String [] args;
      // A null button means a call from main with the launch arguments.
      if (button == null)
         args = _mainArgs;
      else {
         String cmd = _cmdField.getText().trim();
         // Splits on single spaces, so repeated spaces yield empty arguments.
         args = cmd.split(" ");
         button.setEnabled(false);
      }
      HttpsTunnel.getUserPass(args);
      // The popup authenticator becomes the process-wide default while the tunnel starts. It is
      // cleared after success and left in place after failure.
      PopupAuthenticatorW auth = new PopupAuthenticatorW(this);
      HttpsTunnel._auth = auth;
      Authenticator.setDefault(auth);      
      HttpsTunnel h = new HttpsTunnel();
      if (h.run(args)) {
         Authenticator.setDefault(null);
         // After success the button stays disabled, so the command cannot run twice; failure
         // re-enables it.
         if (button != null)
            button.setText("Running");
         System.out.println("Client HTTPS tunnel ready to accept " +
                            "connections.\n");
      } else
         if (button != null)
            button.setEnabled(true);
   }
   
   /**
    *    Static entry for Java WebStart.
    */
   public static void main(String [] args)
   {
      String v = System.getProperty("java.specification.version");
      // Compares at most the first three characters as text: "1.4" fails, while "1.8" and "17"
      // pass, because '7' sorts after '.'.
      if ((v.length() > 3 ? v.substring(0, 3) : v).compareTo("1.5") < 0) {
         String msg = "Java 1.5 or better is required";
         System.err.println(msg);
         JFrame w = new JFrame(msg);
         w.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         w.getContentPane().add(new JLabel(msg));
         w.pack();
         w.setLocationRelativeTo(null);
         w.setVisible(true);
         return;
      }
      // Only more than one argument counts as a launch command; a single argument shows the
      // command field.
      boolean cmdLine = args != null && args.length > 1;
      WebStart webStart = new WebStart(cmdLine);
      try {
         Thread.sleep(500);
      } catch (InterruptedException e) {}

      // Must be set before onConnect(null), which reads it.
      _mainArgs = args;                  
      if (cmdLine) {
         System.out.println("Executing command received from the BarracudaDrive server.");
         webStart.onConnect(null);
      } else {
         System.out.println("HTTPS tunnel requires BarracudaDrive 3.3 or newer.");
         System.out.println("\nHowto: http://vendor.example/products/" +
                            "tunnel/\n");
         System.out.println("Enter command in command window and press run.");
         System.out.println("Proxy example:\n localhost h:8080 s:1080\n");
      }
      // main never returns; this loop keeps the main thread alive.
      for (;;) {
         try {
            Thread.sleep(500);
         } catch (InterruptedException e) {}
      }
   }
}
