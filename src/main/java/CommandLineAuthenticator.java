/*
 * Supplies credentials to the java.net authentication callback, either by reusing the user and
 * password held in HttpsTunnel's static fields or by prompting on the console. Stored server
 * credentials are used for the first server request only. Every later server request, and every
 * proxy request, prompts instead. Server credentials typed at the prompt are written back to
 * HttpsTunnel, while proxy credentials are not. While the password is read, a helper runnable
 * keeps overwriting the typed characters.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

class CommandLineAuthenticator extends Authenticator {
    /**
     * Becomes true after the first server (non-proxy) request, so any later server request prompts
     * rather than repeating the stored pair.
     */
    private boolean _notFirstTime = false;
    
    protected PasswordAuthentication getPasswordAuthentication() {
        String user = null, pass = null;
        try {
            boolean proxy = false;
            RequestorType rt = getRequestorType();
            if (rt == RequestorType.PROXY) { 
                System.out.println("Proxy requires authentication");
                proxy = true;
            } else if (HttpsTunnel._user == null || HttpsTunnel._pass == null || _notFirstTime) {
                // Try to get user name and pass over console
                System.out.println("Server requires authentication");
            } else {
                user = HttpsTunnel._user;
                pass = HttpsTunnel._pass;
            }
            if (null == user) {
                System.out.print("User name:");
                BufferedReader buffRdr = new BufferedReader(new InputStreamReader(System.in));
                user = buffRdr.readLine().trim();
                // Try to mask the password
                EraserThread et = new EraserThread("password: ");
                Thread mask = new Thread(et);
                // The prompt is printed by the EraserThread constructor, so it appears before the
                // masking loop starts.
                mask.start();
                buffRdr = new BufferedReader(new InputStreamReader(System.in));
                pass = buffRdr.readLine().trim();
                // Called once the line has been read, so the masking loop ends and stops writing
                // over the console.
                et.stopMasking();
                // Proxy credentials are kept out of HttpsTunnel, so those fields only ever hold
                // server credentials.
                if (!proxy) {
                    HttpsTunnel._user = user;
                    HttpsTunnel._pass = pass;
                }
            }
            if (!proxy) {
                _notFirstTime = true;
            }
            return new PasswordAuthentication(user, pass.toCharArray());
        } catch (IOException ioe) {
            // A null result tells Authenticator that no credentials are available.
            return null;
        }
    }
      
    // This class attempts to mask input to the console
    class EraserThread implements Runnable {
        /**
         * Volatile, so the false written by stopMasking on the reading thread is seen by the loop
         * in run.
         */
        private volatile boolean _doRun;
        
        public EraserThread(String prompt) {
            System.out.print(prompt);
        }
        
        public void run () {
            _doRun = true;
            System.out.print(" ");
            while (_doRun) {
                // Backspace then space, every millisecond, overwrites whatever character was just
                // echoed at the cursor on consoles that honour backspace.
                System.out.print("\b ");
                try {
                    Thread.sleep(1);
                }
                catch(InterruptedException ignore){}
            }
        }
        public void stopMasking() {
            _doRun = false;
        }
    }
}
