/*
 * Detects whether the netscape.security classes are usable and whether named privileges can be
 * enabled, caching both answers. isCommunicator tries once to load UserDialogHelper; isCapableOf
 * returns false when that fails, and otherwise tries enablePrivilege once per name and remembers
 * whether it threw. Both methods are synchronized on the class, which guards the shared cache.
 */
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

public class SecurityContext {

  private static Boolean communicator;
  private static Hashtable hash = new Hashtable();

  public static synchronized boolean isCommunicator() { 
    if (communicator == null) {
      communicator = Boolean.FALSE; // guilty until proven innocent
      try {
        Class.forName("netscape.security.UserDialogHelper");
        communicator = Boolean.TRUE; // innocent
      } catch (Exception ex) {
      } catch (ExceptionInInitializerError eie)  { 
      }
    }
    return communicator.booleanValue();
  }

  public static synchronized boolean isCapableOf(String what) {
    
    if (!isCommunicator())
        return false;

    Boolean b = (Boolean) hash.get(what); // cached result per privilege
    if (b == null) {
        b = Boolean.FALSE; // guilty until proven innocent
        try {
          PrivilegeManager.enablePrivilege (what);
          b = Boolean.TRUE; // innocent
        } catch(Exception e) { }
        hash.put(what,b);
    }
    return b.booleanValue();
  }
}
