import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the applet as its host does: in a shown window, with its parameters, its code base on the
 * server stand-in, and a status line. The test drives it through its own controls and dialogs.
 */
class AppletHarness
{
    static final int QUOTA = 300000;
    static NIDServer server;
    static int port;

    NIDApplet applet;
    Frame frame;
    final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the applet with these parameters, name then value; port is the server's unless given. */
    AppletHarness(String... params) throws Exception
    {
        startServer();
        final Map<String, String> map = new HashMap<String, String>();
        map.put("port", "" + port);
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);

        // a new applet in a new page: nothing left from the one before
        leftovers = Thread.getAllStackTraces().keySet();
        NifAppView.m_tree = null;
        NifAppView.m_sep = null;
        NifAppView.m_file = null;
        NifAppView.m_button = null;
        NifAppView.framelogin = null;
        NifAppView.paramUserName = null;
        NifAppView.paramPassWord = null;
        NifAppView.paramPassPhrase = null;
        NifAppView.paramHost = null;
        NifAppView.paramPort = "80";
        NIDIO.cl_encryptionStatus = 0;
        NifAppView.bLoggedIn = false;
        NIDIO.bLoggedIn = false;
        NIDIO.frameNewUser = null;

        final URL base = new URL("http://127.0.0.1:" + port + "/");
        final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {AppletContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("showStatus"))
                    statuses.add((String) args[0]);
                return null;
            });
        applet = new NIDApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return map.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) {}
        });
        frame = new Frame("NIDApplet");
        frame.setLayout(null);
        frame.setSize(680, 540);
        frame.add(applet);
        frame.setVisible(true);
        applet.setBounds(frame.getInsets().left, frame.getInsets().top, 640, 480);
        applet.init();
        applet.start();
    }

    static synchronized void startServer() throws Exception
    {
        if (server != null)
            return;
        String[] users = new String[40];
        for (int i = 0; i < users.length; i++)
            users[i] = "user" + i + "=secret";
        server = new NIDServer(0, new File("target"), QUOTA, users);
        port = server.m_socket.getLocalPort();
        new Thread(server::serve).start();
    }

    static int nextUser = 0;

    /** A user the server knows, with no account yet. */
    static String newUser()
    {
        return "user" + nextUser++;
    }

    /** A new user whose (unencrypted) account already exists, so that logging in asks no pass phrase. */
    static String account() throws Exception
    {
        startServer();
        String user = newUser();
        synchronized (server)
        {
            server.m_accounts.put(user, new NIDServer.Account());
        }
        return user;
    }

    /** Logs in as user (password "secret"), given as parameters, and waits until the tree is loaded. */
    static AppletHarness loggedIn(String user) throws Exception
    {
        AppletHarness h = new AppletHarness("user", user, "password", "secret");
        h.waitReady();
        return h;
    }

    /** Ends the applet as its host does, once the threads it started have done their work. */
    void close()
    {
        settle();
        applet.stop();
        settle();
        applet.destroy();
        for (Window w : Window.getWindows())
            w.dispose();
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                    System.err.println(e.getKey() + " " + Arrays.toString(e.getValue()).replace(", ", "\n    "));
                fail("timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {}
        }
    }

    void waitReady()
    {
        waitStatus(NifUtil.str("MSG_READY"));
    }

    /** Waits for the status, once the threads that the applet started are done. */
    void waitStatus(String status)
    {
        waitFor("status " + status, () -> !statuses.isEmpty() && statuses.get(statuses.size() - 1).equals(status)
                                          && !appletThreadsRunning());
    }

    /** Gives the applet's threads some seconds to end; a test that failed may have left one waiting. */
    static void settle()
    {
        long end = System.currentTimeMillis() + 10000;
        while (appletThreadsRunning() && System.currentTimeMillis() < end)
            Thread.yield();
    }

    /** Threads that were there before this applet: a test that failed may have left them waiting. */
    static Set<Thread> leftovers = new HashSet<Thread>();

    /** Whether a thread other than this one runs the applet's code (its classes are in no package). */
    static boolean appletThreadsRunning()
    {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
        {
            for (StackTraceElement frame : e.getValue())
            {
                String name = frame.getClassName();
                if (e.getKey() != Thread.currentThread() && !leftovers.contains(e.getKey()) && name.indexOf('.') < 0
                    && !name.startsWith("NIDServer") && !name.startsWith("AppletHarness"))
                    return true;
            }
        }
        return false;
    }

    String lastStatus()
    {
        return statuses.get(statuses.size() - 1);
    }

    /** Waits until the thread of a click has handled it (it holds the buttons meanwhile). */
    static void waitClicked()
    {
        waitFor("the click", () -> NifAppView.m_button.m_enabled);
    }

    /** Waits until a click, a button's thread or a dialog has given the buttons back, and its threads are done. */
    static void waitIdle()
    {
        waitFor("the buttons", () -> NifAppView.m_button.m_enabled && !appletThreadsRunning());
    }

    // ===========================================================================================
    // The controls
    // ===========================================================================================

    /** A press on a folder of the tree, by its path below the root entry ("Home\docs"). */
    void clickTree(String path)
    {
        Item item = TreeControl.checkNameExists(path);
        Rectangle r = item.getRect();
        mouse(NifAppView.m_tree, MouseEvent.MOUSE_PRESSED, r.x + 2, r.y + 2, 1);
        waitClicked();
    }

    /** A click on a folder or file shown in the file view, by its path; clickCount 2 for a double click. */
    void clickFile(String path, int clickCount)
    {
        Rectangle r = TreeControl.checkNameExists(path).getRectFile();
        mouse(NifAppView.m_file, MouseEvent.MOUSE_PRESSED, r.x + 2, r.y + 2, clickCount);
        mouse(NifAppView.m_file, MouseEvent.MOUSE_RELEASED, r.x + 2, r.y + 2, clickCount);
        waitClicked();
    }

    static void mouse(Component c, int id, int x, int y, int clickCount)
    {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clickCount, false));
    }

    /** A press on a button, which must be shown and enabled as for a user. */
    static void press(Button button)
    {
        assertTrue(button.getLabel() + " shown", button.isVisible());
        assertTrue(button.getLabel() + " enabled", button.isEnabled());
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    /** The button of the bar with that text. */
    static Button button(String key)
    {
        for (Component c : NifAppView.m_button.m_buttons.getComponents())
        {
            if (((Button) c).getLabel().equals(NifUtil.str(key)))
                return (Button) c;
        }
        return null;
    }

    static void click(Button button)
    {
        mouse(button, MouseEvent.MOUSE_CLICKED, 2, 2, 1);
    }

    /** Waits for a shown window of that type; a message box only once its pipe is connected, or an answer is lost. */
    static <T extends Window> T waitWindow(Class<T> type)
    {
        Window[] found = new Window[1];
        waitFor(type.getName(), () -> {
            for (Window w : Window.getWindows())
            {
                if (type.isInstance(w) && w.isShowing() && (!(w instanceof MessageBox) || ((MessageBox) w).pipeIn != null))
                    found[0] = w;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Waits for the alert or question, returns its text and answers it: OK or yes when yes. */
    static String answer(boolean yes)
    {
        MessageBox box = waitWindow(MessageBox.class);
        String text = box.label1.getText();
        click(yes ? box.buttonOK : box.buttonCancel);
        waitFor("the message to close", () -> !box.isShowing());
        return text;
    }

    /** Answers the first login's pass phrase dialog with the two pass phrases, and waits for it to close if they match. */
    static void answerNewUser(String passPhrase1, String passPhrase2)
    {
        FrameNewUser d = waitWindow(FrameNewUser.class);
        waitFor("its pipe", () -> d.pipeIn != null);
        d.textFieldPassPhrase1.setText(passPhrase1);
        d.textFieldPassPhrase2.setText(passPhrase2);
        click(d.buttonOK);
        if (passPhrase1.equals(passPhrase2))
            waitFor("the pass phrase dialog to close", () -> !d.isShowing());
    }

    /** Presses the button of create or rename, gives the name, and returns the alert that refuses it. */
    static String refusedName(Button button, String name)
    {
        press(button);
        nameDialog(name);
        String alert = answer(true);
        waitIdle();
        return alert;
    }

    /** Presses the button of create or rename, gives the name, and waits for the item at path. */
    static void acceptedName(Button button, String name, String path)
    {
        press(button);
        nameDialog(name);
        waitFor(path, () -> TreeControl.checkNameExists(path) != null);
        waitIdle();
    }

    /** Fills the name dialog of create or rename and presses OK. */
    static void nameDialog(String name)
    {
        FrameCommonDialog d = waitWindow(FrameCommonDialog.class);
        d.textFieldEdit1.setText(name);
        click(d.buttonOK);
    }

    /** Chooses a file in the open or save dialog, as typed into its file name field. */
    static void chooseFile(File file)
    {
        FileDialog d = waitWindow(FileDialog.class);
        // It shows while its peer still adds its fields and fills them (an upload's with "*.*"),
        // which loses a name typed meanwhile; and hidden before the thread that shows it enters
        // its modal loop, it leaves that thread waiting for good. Type once that thread waits.
        waitFor("its modal loop", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
            e -> !leftovers.contains(e.getKey()) && Arrays.stream(e.getValue()).anyMatch(
                frame -> frame.getClassName().equals("java.awt.WaitDispatchSupport") && frame.getMethodName().equals("enter"))));
        List<Component> fields = new ArrayList<Component>();
        findFields(d, fields);
        // the last text field takes the file's name; the last three buttons are OK (or Save), Filter and Cancel
        TextField name = null;
        List<Button> buttons = new ArrayList<Button>();
        for (Component c : fields)
        {
            if (c instanceof TextField)
                name = (TextField) c;
            else
                buttons.add((Button) c);
        }
        Button ok = buttons.get(buttons.size() - 3);
        name.setText(file.getAbsolutePath());
        ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
        waitFor("the file dialog to close", () -> !d.isShowing());
    }

    private static void findFields(Container c, List<Component> fields)
    {
        for (Component x : c.getComponents())
        {
            if (x instanceof TextField || x instanceof Button)
                fields.add(x);
            if (x instanceof Container)
                findFields((Container) x, fields);
        }
    }

    // ===========================================================================================
    // The server's store
    // ===========================================================================================

    /** The node at a path below Home ("docs\a.txt") in an unencrypted account, or null. */
    static NIDServer.Node stored(String user, String path)
    {
        NIDServer.Account account = server.m_accounts.get(user);
        NIDServer.Node node = account.nodes.get(1);
        for (String name : path.split("\\\\"))
        {
            NIDServer.Node parent = node;
            node = null;
            for (NIDServer.Node n : account.nodes.values())
            {
                StringBuffer s = new StringBuffer();
                NifUtil.getUnicodeStringN(n.name, 0, s, n.nameLen);
                if (n.parent == parent.id && s.toString().equals(name))
                    node = n;
            }
            if (node == null)
                return null;
        }
        return node;
    }

    /** Puts a folder (data null) or a file at a path below Home straight into an unencrypted account. */
    static NIDServer.Node seed(String user, String path, byte[] data)
    {
        synchronized (server)
        {
            NIDServer.Account account = server.m_accounts.computeIfAbsent(user, u -> new NIDServer.Account());
            int cut = path.lastIndexOf('\\');
            NIDServer.Node parent = (cut < 0) ? account.nodes.get(1) : stored(user, path.substring(0, cut));
            String name = path.substring(cut + 1);
            NIDServer.Node node = new NIDServer.Node();
            node.nameLen = name.length();
            node.name = new byte[NIDIO.FM_MAP_LEN(name.length())];
            new NIDIO().convertToServerName(node.name, 0, name);
            node.dir = (data == null);
            if (data != null)
            {
                node.data = data;
                node.length = data.length;
            }
            NIDServer.add(account, parent.id, node);
            return node;
        }
    }

    static File tempFile(String name, int size) throws Exception
    {
        File dir = java.nio.file.Files.createTempDirectory("nid").toFile();
        File file = new File(dir, name);
        byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        java.nio.file.Files.write(file.toPath(), data);
        return file;
    }
}
