package netscape.security;

/**
 * Stand-in for the privilege API of the Netscape browser, a host that is not here. The applet
 * calls it only inside that browser (SecurityContext finds it by its UserDialogHelper class, which
 * stays absent), so here it grants nothing and refuses nothing.
 */
public class PrivilegeManager
{
    public static void enablePrivilege(String privilege)
    {
    }
}
