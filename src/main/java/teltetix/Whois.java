/*
 * Wraps an internal engine object as a Whois query component: each property getter and setter
 * forwards to the engine and turns its dp exceptions into TelteTixException. The constructor seeds
 * the engine with a default server, an empty server and a timeout of 60. The action methods
 * config, doEvents, interrupt and query run a license check once per instance before their first
 * engine call. The engine reports back through the fire methods, which pass each event to the
 * single registered listener and route any listener failure back to the engine.
 */
package teltetix;

import XcoreXipworksX81X4132.U;
import XcoreXipworksX81X4132.ca;
import XcoreXipworksX81X4132.cr;
import XcoreXipworksX81X4132.dp;
import XcoreXipworksX81X4132.eH;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
  <p> The Whois component is used to query domain information.</p>
*/
public class Whois implements ca,Serializable{

  public String getAbout() { 
      return AboutPropertyEditor.getAboutText();
  }
    
  /**
   * The argument is ignored; getAbout always reads its text from AboutPropertyEditor.
   */
  public void setAbout(String about) {} 

  private transient String host = null;

  /**
   * Holds the component's state; every property and action goes through it, and it is built with
   * this instance passed twice.
   */
  private cr engine = null;
 /**
  * Creates an instance of the Whois class.
  */
  public Whois(){
    // With a null context, a failed license check throws to the caller instead of showing a
    // dialog.
    this((Context) null, (String) null);
  }

  /**
   * Only one listener is held: adding replaces it and removing clears it.
   */
  private transient WhoisEventListener eventListener = null;

  private String runtimeLicense = null;

  /**
   * Set after the first license check, whether it passed or not, so later actions skip
   * checkLicense.
   */
  private boolean evaluationMode = false;

  /**
   * Used only to build the warning dialog, and cleared after the first license check.
   */
  private Context context;

  /**
  * Creates an instance of the Whois class.
  */
  public Whois(Context toolkitContext, String runtimeLicense) {
    this.runtimeLicense = runtimeLicense;
    this.context = toolkitContext;

    try {
      this.engine = new cr(this, this);

      // A is true only while the defaults below are applied, and it is reset after the try even if
      // a setter throws.
      engine.A = true;
      // Tells the engine whether the constructing thread has an Android Looper.
      engine.f(Looper.myLooper() != null);
      // Set default information for this component.
      engine.d("whois.internic.net");
      // A dp from any of these setters is swallowed, leaving the remaining defaults unset.
      engine.c("");
      engine.a_(60);
    } catch (dp e) {
    }

    engine.A = false;
  }
  
  public Whois(Context toolkitContext) {
      this (toolkitContext, null);
  }
  
  public Whois(String runtimeLicense) {
      this((Context) null, runtimeLicense);
  }

  /**
  * The default Whois server to query.
  * By default it is set to 'whois.internic.net'.
  *  
  */
  public String getDefaultServer() { 
    return engine.f();
  }
  
  public void setDefaultServer(String newDefaultServer) throws TelteTixException {
    try {
      engine.d(newDefaultServer);
    } catch (dp e) { throw new TelteTixException(e); }
  }


  /**
  * The domain information returned from the server in the last query.
  *  
  */
  public String getDomainInfo() { 
    return engine.d();
  }
  


  /**
  * A Firewall instance.
  * 
  * If configured, the Whois component will connect using the
  * specified firewall host.
  *  
  */
  public Firewall getFirewall() { 
    // Each call wraps the engine's current settings in a new Firewall; null means none is
    // configured.
    eH firewallSettings = engine.bV();
    return firewallSettings != null ? new Firewall(firewallSettings) : null;
  }
  
  public void setFirewall(Firewall newFirewall) throws TelteTixException {
    try {
      // Passing null clears the firewall settings on the engine.
      engine.a(newFirewall != null ? newFirewall.a() : null);
    } catch (dp e) { throw new TelteTixException(e); }
  }


 /**
 * Whether or not the component is idle.
 * 
 * If True, the component is idle.  If False, the component is busy
 * carrying out some task.
 * 
*/
  public boolean isIdle() { 
    return engine.c();
  }
  


  /**
  * The name of the local host or user-assigned IP interface through which
  * connections are initiated or accepted.
  *  
  */
  public String getLocalHost() { 
    return engine.g_();
  }
  
  public void setLocalHost(String newLocalHost) throws TelteTixException {
    try {
      engine.a_(newLocalHost);
    } catch (dp e) { throw new TelteTixException(e); }
  }


  /**
  * The Whois server used for queries.
  *
  */
  public String getServer() { 
    return engine.e();
  }
  
  public void setServer(String newServer) throws TelteTixException {
    try {
      engine.c(newServer);
    } catch (dp e) { throw new TelteTixException(e); }
  }


  /**
  * A timeout for the component.
  *  
  */
  public int getTimeout() { 
    return engine.bo();
  }
  
  public void setTimeout(int newTimeout) throws TelteTixException {
    try {
      engine.a_(newTimeout);
    } catch (dp e) { throw new TelteTixException(e); }
  }

  public String getRuntimeLicense() {
      // A non-empty stored key wins; otherwise a key is looked up from the machine and stored for
      // next time.
      if (this.runtimeLicense != null && this.runtimeLicense.length() > 0)
          return this.runtimeLicense;
      else {
          try {
            // Any exception from the lookup is ignored, so the field keeps its previous value.
            this.runtimeLicense = U.checkMachineKey(53, Whois.class,new int[1]);
          }
          catch (Exception ex) {}

          // Never returns null: an absent key comes back as an empty string.
          return this.runtimeLicense == null ? "" : this.runtimeLicense;
      }
  }

  public void setRuntimeLicense(String key) {
      // An empty key leaves the stored value unchanged, while the literal "-" resets it so
      // getRuntimeLicense falls back to the machine lookup.
      if (key != null && key.length() > 0)
          runtimeLicense = key;
      if (key.equals("-"))
        runtimeLicense = null;
  }

  private void checkLicense() {
      try {
          U.checkRuntimeKey(53, Whois.class, runtimeLicense);
      }
        catch (RuntimeException e) {
          Log.e("IP*Works! V8", e.getMessage());
          // Without a context no dialog can be built, so the failure propagates out of the action
          // method, since it is not a dp.
          if (context == null) 
              throw e;
          String message = "IP*Works! V8 (Whois component).\r\n";
          message += "This application uses an evaluation ";
          message += "version of the component. You may test it ";
          message += "for a period of 30 days as specified in the ";
          message += "Licensing Agreement.  Further use requires a ";
          message += "license.  For more information, please visit ";
          message += "www.componentvendor.example.";
          showDialog(message);
          evaluationMode = true;
      } finally {
          // The context is cleared whether the check passes or fails, so the dialog can appear at
          // most once per instance.
          context = null;
      }
  }
    
  private void showDialog(String errorMessage) {
    // prepared is true when the calling thread has no Looper; this method then creates one and
    // blocks until OK is pressed.
    final boolean prepared = (Looper.myLooper() == null);
    if (prepared) Looper.prepare();

    final String message = errorMessage;
    AlertDialog.Builder warning = new AlertDialog.Builder(context);

    final Handler handler = new Handler();

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Quitting is posted rather than done inline so it runs on the looper this method
            // started, which ends the nested Looper.loop() call.
            if (prepared) {

                handler.post(new Runnable() {
                    public void run() {
                        Looper.myLooper().quit();
                    }
                });
            }
        }
    };

    // Not cancelable, so OK is the only way to dismiss it and, when prepared, to end the nested
    // loop.
    warning.setMessage(message).
    setCancelable(false).
    setPositiveButton("OK", dialogClickListener);

    if (prepared) {

        // Posted so the dialog is shown only once the loop below is running.
        handler.post(new Runnable() {
            public void run() {
                warning.show();
            }

        });

        Looper.loop();

        Log.d("SSL","Out of looper!");

    } else {
        // On a thread that already has a Looper the dialog is shown without blocking.
        warning.show();
    }
  }

  /**
  * Sets or retrieves a configuration setting.
  */
  public String config(String configurationString) throws TelteTixException {
    try {
    // The check runs only before the first action on this instance, and evaluationMode is then set
    // even when the key was invalid.
    if (!evaluationMode) {
        checkLicense();
        evaluationMode = true;
    }

      // The same string both reads and writes a setting in the engine.
      return engine.K(configurationString);
    } catch (dp e) { throw new TelteTixException(e); }
  }



  /**
 * Processes pending events.
*/
  public void doEvents() throws TelteTixException {
    try {
    if (!evaluationMode) {
        checkLicense();
        evaluationMode = true;
    }

      engine.h_();
    } catch (dp e) { throw new TelteTixException(e); }
  }



 /**
 * Interrupts the current operation.
*/
  public void interrupt() throws TelteTixException {
    try {
    if (!evaluationMode) {
        checkLicense();
        evaluationMode = true;
    }

      engine.k();
    } catch (dp e) { throw new TelteTixException(e); }
  }



 /**
 * Performs a Whois query on the specified query string.
*/
  public void query(String queryStr) throws TelteTixException {
    try {
    if (!evaluationMode) {
        checkLicense();
        evaluationMode = true;
    }

      engine.b(queryStr);
    } catch (dp e) { throw new TelteTixException(e); }
  }



  public void fireConnected(int statusCode, String description){
    // Called by the engine; nothing happens when no listener is registered.
    if (eventListener != null){
      WhoisConnectedEvent e = new WhoisConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connected(e);
      }
      catch (Throwable e2) {
        // A listener failure is wrapped in a dp with code -1, reported to the same listener's
        // error handler, then handed to the engine through a.
        dp ce = new dp(e2, -1, "External application error: " + e2.getMessage());
        WhoisErrorEvent errEvent = new WhoisErrorEvent(this);
        errEvent.errorCode = ce.a();
        errEvent.description = ce.getMessage();
        eventListener.error(errEvent);
        engine.a(ce);
      }
    }
  }

  public void fireConnectionStatus(String connectionEvent, int statusCode, String description){
    if (eventListener != null){
      WhoisConnectionStatusEvent e = new WhoisConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      }
      catch (Throwable e2) {
        dp ce = new dp(e2, -1, "External application error: " + e2.getMessage());
        WhoisErrorEvent errEvent = new WhoisErrorEvent(this);
        errEvent.errorCode = ce.a();
        errEvent.description = ce.getMessage();
        eventListener.error(errEvent);
        engine.a(ce);
      }
    }
  }

  public void fireDisconnected(int statusCode, String description){
    if (eventListener != null){
      WhoisDisconnectedEvent e = new WhoisDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.disconnected(e);
      }
      catch (Throwable e2) {
        dp ce = new dp(e2, -1, "External application error: " + e2.getMessage());
        WhoisErrorEvent errEvent = new WhoisErrorEvent(this);
        errEvent.errorCode = ce.a();
        errEvent.description = ce.getMessage();
        eventListener.error(errEvent);
        engine.a(ce);
      }
    }
  }

  public void fireError(int errorCode, String description){
    if (eventListener != null){
      WhoisErrorEvent e = new WhoisErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      }
      catch (Throwable e2) {
        dp ce = new dp(e2, -1, "External application error: " + e2.getMessage());
        // The failing handler here is error itself, so the wrapped failure goes only to the engine
        // and not back to the listener.
        engine.a(ce);
      }
    }
  }


  /**
   * Replaces any current listener; TooManyListenersException is declared, but this code never
   * throws it.
   */
  synchronized public void addWhoisEventListener(WhoisEventListener value) throws TooManyListenersException {
    this.eventListener = value;
  }


  /**
   * Clears the listener whatever value is passed.
   */
  synchronized public void removeWhoisEventListener(WhoisEventListener value){ 
    this.eventListener = null;
  }

}
