import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the remote file server, which can't be had here. It speaks the protocol of NIDIO
 * (one HTTP POST a message) on loopback, keeps its accounts, folders and files in memory, and
 * answers GET for the files in its web folder: the applet's JNLP and jar, so that the applet's
 * code base host is this server.
 *
 *   java -cp target/NIDApplet.jar NIDServer PORT WEBDIR QUOTA USER=PASSWORD ...
 *
 * Every configured user may log in; the first login creates the account, with or without a pass
 * phrase, and QUOTA is the most bytes its files may take. Names and contents are kept as the client
 * sends them, so those of an encrypted account stay encrypted here.
 */
public class NIDServer
{
    static final int REPLY_CHUNK = NIDIO.BUFFER_CHUNK;

    /** A folder or a file of an account; name is its encoded name as NIDIO sends it. */
    static class Node
    {
        int id, parent, nameLen, create, update, length;
        boolean dir;
        byte[] name;
        byte[] data = new byte[0];
        byte[] hashes = new byte[0];
    }

    static class Account
    {
        int block0, block1, block2;     // the encryption the account was created with
        int nextId = 2;
        int syncIdx = 1;
        Map<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();

        Account()
        {
            Node home = new Node();
            home.id = 1;
            home.dir = true;
            home.name = new byte[0];
            nodes.put(1, home);
        }
    }

    static class Session
    {
        Account account;
        Node open;          // the file being read (OPEN_FILE) or named by OPEN_REF_FILE
        byte[] upload;      // the file being written, from CREATE_FILE to CLOSE_FILEW
        byte[] hashes = new byte[0];
    }

    final File m_webDir;
    final int m_quota;
    final Map<String, String> m_passwords = new HashMap<String, String>();   // by user
    final Map<String, String> m_users = new HashMap<String, String>();       // user by hashed user folder
    final Map<String, Account> m_accounts = new HashMap<String, Account>();  // by user
    final Map<Integer, Session> m_sessions = new HashMap<Integer, Session>(); // by session number
    int m_nextSession = 1;
    final ServerSocket m_socket;

    public NIDServer(int port, File webDir, int quota, String[] users) throws IOException
    {
        m_webDir = webDir;
        m_quota = quota;
        for (int i = 0; i < users.length; i++)
        {
            int cut = users[i].indexOf('=');
            String user = users[i].substring(0, cut).toLowerCase();
            m_passwords.put(user, users[i].substring(cut + 1));
            m_users.put(new NIDIO().getHashedUserFolder(user), user);
        }
        m_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException
    {
        String[] users = new String[args.length - 3];
        System.arraycopy(args, 3, users, 0, users.length);
        NIDServer server = new NIDServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]), users);
        System.out.println("NIDServer listening on 127.0.0.1:" + server.m_socket.getLocalPort());
        server.serve();
    }

    /** Answers connections, each on its own thread, until the socket is closed. */
    public void serve()
    {
        while (true)
        {
            final Socket socket;
            try
            {
                socket = m_socket.accept();
            }
            catch (IOException e)
            {
                return;
            }
            new Thread()
            {
                public void run()
                {
                    answer(socket);
                }
            }.start();
        }
    }

    public void close() throws IOException
    {
        m_socket.close();
    }

    // ===========================================================================================
    // HTTP
    // ===========================================================================================

    /** One request, one response; then it reads what the client still sends (NIDIO acknowledges long replies) until it closes. */
    void answer(Socket socket)
    {
        try
        {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String head = readHead(in);
            if (head.length() == 0)
            {
                socket.close();     // NIDIO_Init only tries the connection
                return;
            }
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            int length = 0;
            for (int i = 1; i < lines.length; i++)
            {
                if (lines[i].toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(lines[i].substring(15).trim());
            }
            byte[] body = new byte[length];
            for (int n = 0; n < length;)
            {
                int r = in.read(body, n, length - n);
                if (r < 0)
                    throw new IOException("request cut short");
                n += r;
            }
            if (request[0].equals("POST"))
            {
                byte[] reply;
                try
                {
                    reply = message(body);
                }
                catch (RuntimeException e)
                {
                    reply = new Reply(NIDIO.NIFSRVR_PROTOCOL_ERROR).done();     // a message cut short
                }
                send(out, "200 OK", "application/octet-stream", reply, true);
            }
            else
                sendFile(out, request[1], request[0].equals("HEAD"));
            socket.shutdownOutput();
            while (in.read() >= 0) {}
            socket.close();
        }
        catch (IOException e)
        {
            try
            {
                socket.close();
            }
            catch (IOException e1) {}
        }
    }

    static String readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0)
        {
            head.write(c);
            String s = head.toString("ISO-8859-1");
            if (s.endsWith("\r\n\r\n"))
                return s;
        }
        return head.toString("ISO-8859-1");
    }

    static void send(OutputStream out, String status, String type, byte[] body, boolean withBody) throws IOException
    {
        String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nContent-Type: " + type
                      + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        if (withBody)
            out.write(body);
        out.flush();
    }

    /** A file of the web folder by its plain name: the JNLP and the jar. */
    void sendFile(OutputStream out, String path, boolean headOnly) throws IOException
    {
        File file = new File(m_webDir, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile())
        {
            send(out, "404 Not Found", "text/plain", new byte[0], false);
            return;
        }
        String type = file.getName().endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/java-archive";
        send(out, "200 OK", type, Files.readAllBytes(file.toPath()), !headOnly);
    }

    // ===========================================================================================
    // Messages: request body as NIDIO_SendBufferRequestMessage sends it, response as it reads it
    // ===========================================================================================

    /** A response: status at 4, payload from 5, its length at 0 once written. */
    static class Reply
    {
        byte[] buf = new byte[NIDIO.MSG_BUFFER_SIZE];
        int pos = 5;

        Reply(int status)
        {
            buf[4] = (byte) status;
        }

        Reply int2(int value)
        {
            pos = NifUtil.setInt2Byte(buf, pos, value);
            return this;
        }

        Reply int4(int value)
        {
            pos = NifUtil.setInt4Byte(buf, pos, value);
            return this;
        }

        Reply bytes(byte[] data, int offset, int count)
        {
            pos = NifUtil.setByteArray(buf, pos, data, offset, count);
            return this;
        }

        byte[] done()
        {
            NifUtil.setInt4Byte(buf, 0, pos);
            byte[] body = new byte[pos];
            System.arraycopy(buf, 0, body, 0, pos);
            return body;
        }
    }

    synchronized byte[] message(byte[] msg)
    {
        byte type = msg[4];
        if (type == NIDIO.IS_USER)
            return isUser(msg).done();
        if (type == NIDIO.LOGIN)
            return login(msg).done();
        Session session = m_sessions.get(NifUtil.getInt4Byte(msg, 5));
        if (session == null)
            return new Reply(NIDIO.NIFSRVR_BAD_SESSION_ID).done();
        return sessionMessage(type, session, msg).done();
    }

    Reply isUser(byte[] msg)
    {
        StringBuffer hash = new StringBuffer();
        NifUtil.getString(msg, 5, hash);
        String user = m_users.get(hash.toString());
        if (user == null)
            return new Reply(NIDIO.NIFSRVR_URP_NOT_FOUND);
        return new Reply(m_accounts.containsKey(user) ? NIDIO.NIFSRVR_SUCCESS : NIDIO.NIFSRVR_UNKNOWN_USER);
    }

    Reply login(byte[] msg)
    {
        StringBuffer hash = new StringBuffer();
        int pos = NifUtil.getString(msg, 5, hash) + 8;
        String[] strings = new String[4];   // user, folder, password, machine
        for (int i = 0; i < strings.length; i++)
        {
            StringBuffer s = new StringBuffer();
            for (int c; (c = NifUtil.getInt2Byte(msg, pos)) != 0; pos += 2)
                s.append((char) c);
            strings[i] = s.toString();
            pos += 2;
        }
        pos += 6;   // machine id, server db id
        int block0 = NifUtil.getInt4Byte(msg, pos);
        int block1 = NifUtil.getInt4Byte(msg, pos + 4);
        int block2 = NifUtil.getInt4Byte(msg, pos + 8);

        String user = m_users.get(hash.toString());
        if (user == null)
            return new Reply(NIDIO.NIFSRVR_URP_NOT_FOUND);
        if (!strings[2].equals(m_passwords.get(user)))
            return new Reply(NIDIO.NIFSRVR_AUTHENTICATION_ERROR);
        Account account = m_accounts.get(user);
        if (account == null)
        {
            account = new Account();
            account.block0 = block0;
            account.block1 = block1;
            account.block2 = block2;
            m_accounts.put(user, account);
        }
        else if (account.block0 != block0)
            return new Reply(NIDIO.NIFSRVR_ENCRYPTION_MISMATCH);
        else if (account.block1 != block1 || account.block2 != block2)
            return new Reply(NIDIO.NIFSRVR_INVALID_PASSPHRASE);

        Session session = new Session();
        session.account = account;
        int number = m_nextSession++;
        m_sessions.put(number, session);
        // machine id, server time, 4 bytes, then the session id: its number and 16 bytes the client re-hashes
        return new Reply(NIDIO.NIFSRVR_SUCCESS).int2(1).int4(NIDIO.getLocalTime()).int4(0).int4(number).bytes(new byte[16], 0, 16);
    }

    Reply sessionMessage(byte type, Session session, byte[] msg)
    {
        Account account = session.account;
        int p = 25;     // the payload follows the session id
        switch (type)
        {
            case NIDIO.LOGOUT:
                m_sessions.values().remove(session);
                return new Reply(NIDIO.NIFSRVR_SUCCESS);

            case NIDIO.GET_SERVER_TIME:
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(NIDIO.getLocalTime());

            case NIDIO.SYNC_BEGIN:
                return new Reply(NIDIO.NIFSRVR_SUCCESS);

            case NIDIO.SYNC_END:
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(used(account)).int4(m_quota);

            case NIDIO.SYNC_QUERY:
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(NIDIO.getLocalTime()).int4(account.nodes.size())
                                                       .int4(used(account)).int4(m_quota);

            case NIDIO.GET_SYNC_DATA:
            {
                byte[] data = syncData(account);
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(data.length).int4(data.length).bytes(data, 0, data.length);
            }

            case NIDIO.ADD_DIR:
            {
                Node parent = node(account, NifUtil.getInt4Byte(msg, p), true);
                Node dir = mapped(msg, p + 8);
                if (parent == null)
                    return new Reply(NIDIO.NIFSRVR_DID_NOT_FOUND);
                if (sibling(account, parent.id, dir) != null)
                    return new Reply(NIDIO.NIFSRVR_DIR_CONFLICT);
                dir.dir = true;
                add(account, parent.id, dir);
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(NIDIO.getLocalTime()).bytes(filemap(dir, account), 0, NIDIO.computeSizeofFILEMAP(dir.nameLen));
            }

            case NIDIO.DELETE_DIR:
            {
                Node dir = node(account, NifUtil.getInt4Byte(msg, p + 4), true);
                if (dir == null || dir.id == 1)
                    return new Reply(NIDIO.NIFSRVR_DID_NOT_FOUND);
                List<Node> below = below(account, dir);
                for (Node node : below)
                {
                    if (!node.dir)
                        return new Reply(NIDIO.NIFSRVR_DIR_NOT_EMPTY);
                }
                for (Node node : below)
                    account.nodes.remove(node.id);
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(++account.syncIdx);
            }

            case NIDIO.MOV_REN_DIR:
            case NIDIO.MOV_REN_FILE:
            {
                boolean dir = (type == NIDIO.MOV_REN_DIR);
                // MOV_REN_DIR: parent, parent, did; MOV_REN_FILE: parent, fid, parent
                Node node = node(account, NifUtil.getInt4Byte(msg, dir ? p + 8 : p + 4), dir);
                if (node == null)
                    return new Reply(dir ? NIDIO.NIFSRVR_DID_NOT_FOUND : NIDIO.NIFSRVR_FID_NOT_FOUND);
                Node renamed = named(msg, p + 16, NifUtil.getInt2Byte(msg, p + 12));
                Node other = sibling(account, node.parent, renamed);
                if (other != null && other != node)
                    return new Reply(NIDIO.NIFSRVR_DIR_FILE_CONFLICT);
                node.nameLen = renamed.nameLen;
                node.name = renamed.name;
                node.update = NIDIO.getLocalTime();
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(++account.syncIdx).int4(0);
            }

            case NIDIO.DELETE_FILE:
            {
                Node file = node(account, NifUtil.getInt4Byte(msg, p + 4), false);
                if (file == null)
                    return new Reply(NIDIO.NIFSRVR_FID_NOT_FOUND);
                account.nodes.remove(file.id);
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(++account.syncIdx);
            }

            case NIDIO.CREATE_FILE:
            {
                int needed = NifUtil.getInt4Byte(msg, p);
                if ((long) used(account) + needed > m_quota)
                    return new Reply(NIDIO.NIFSRVR_NOT_ENOUGH_SPACE).int4(used(account)).int4(m_quota);
                session.upload = new byte[0];
                session.hashes = new byte[0];
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(used(account)).int4(m_quota);
            }

            case NIDIO.WRITE_HASH_DATA:
            {
                int total = NifUtil.getInt4Byte(msg, p);
                if (session.hashes.length != total)
                    session.hashes = new byte[total];
                NifUtil.getByteArray(msg, p + 12, session.hashes, NifUtil.getInt4Byte(msg, p + 4), NifUtil.getInt4Byte(msg, p + 8));
                return new Reply(NIDIO.NIFSRVR_SUCCESS);
            }

            case NIDIO.WRITE_FILE:
            {
                if (session.upload == null)
                    return new Reply(NIDIO.NIFSRVR_COPYUP_NOT_ACTIVE);
                int offset = NifUtil.getInt4Byte(msg, p);
                int n = NifUtil.getInt4Byte(msg, p + 4);
                if (session.upload.length < offset + n)
                {
                    byte[] grown = new byte[offset + n];
                    System.arraycopy(session.upload, 0, grown, 0, session.upload.length);
                    session.upload = grown;
                }
                NifUtil.getByteArray(msg, p + 8, session.upload, offset, n);
                return new Reply(NIDIO.NIFSRVR_SUCCESS);
            }

            case NIDIO.CLOSE_FILEW:
            {
                Node parent = node(account, NifUtil.getInt4Byte(msg, p), true);
                if (parent == null || session.upload == null)
                    return new Reply(NIDIO.NIFSRVR_COPYUP_NOT_ACTIVE);
                Node written = mapped(msg, p + 8);
                Node file = sibling(account, parent.id, written);
                if (file != null && file.dir)
                    return new Reply(NIDIO.NIFSRVR_DIR_FILE_CONFLICT);
                if (file == null)
                {
                    file = written;
                    add(account, parent.id, file);
                }
                file.nameLen = written.nameLen;
                file.name = written.name;
                file.length = NifUtil.getInt4Byte(msg, p + 8 + NIDIO.OFFSET_FM_LENGTH);
                file.update = NIDIO.getLocalTime();
                file.data = session.upload;
                file.hashes = session.hashes;
                session.upload = null;
                ++account.syncIdx;
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(used(account)).int4(m_quota).int4(account.syncIdx).int4(1)
                           .bytes(filemap(file, account), 0, NIDIO.computeSizeofFILEMAP(file.nameLen));
            }

            case NIDIO.OPEN_REF_FILE:
            {
                int parent = NifUtil.getInt4Byte(msg, p);
                Node file = node(account, NifUtil.getInt4Byte(msg, p + 4), false);
                if (file == null)
                    file = sibling(account, parent, named(msg, p + 16, NifUtil.getInt4Byte(msg, p + 8)));
                if (file == null || file.dir)
                    return new Reply(NIDIO.NIFSRVR_FID_NOT_FOUND);
                session.open = file;
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(file.length);
            }

            case NIDIO.READ_HASH_DATA:
            {
                if (session.open == null)
                    return new Reply(NIDIO.NIFSRVR_NO_HASH_DATA);
                byte[] hashes = session.open.hashes;
                int offset = NifUtil.getInt4Byte(msg, p);
                int n = Math.max(0, Math.min(REPLY_CHUNK, hashes.length - offset));
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(hashes.length).int4(n).bytes(hashes, offset, n);
            }

            case NIDIO.OPEN_FILE:
            {
                Node file = node(account, NifUtil.getInt4Byte(msg, p), false);
                if (file == null)
                    return new Reply(NIDIO.NIFSRVR_FID_NOT_FOUND);
                session.open = file;
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(file.length).int4(file.create).int4(file.update);
            }

            case NIDIO.READ_FILE:
            {
                if (session.open == null)
                    return new Reply(NIDIO.NIFSRVR_COPYDOWN_NOT_ACTIVE);
                byte[] data = session.open.data;
                int offset = NifUtil.getInt4Byte(msg, p);
                int n = Math.max(0, Math.min(NifUtil.getInt4Byte(msg, p + 4), data.length - offset));
                return new Reply(NIDIO.NIFSRVR_SUCCESS).int4(n).bytes(data, offset, n);
            }

            case NIDIO.CLOSE_FILE:
                session.open = null;
                return new Reply(NIDIO.NIFSRVR_SUCCESS);

            default:
                return new Reply(NIDIO.NIFSRVR_PROTOCOL_ERROR);
        }
    }

    // ===========================================================================================
    // The store
    // ===========================================================================================

    /** The folder (dir) or file of that id, or null. */
    static Node node(Account account, int id, boolean dir)
    {
        Node node = account.nodes.get(id);
        return (node != null && node.dir == dir) ? node : null;
    }

    /** A new node named as the FILEMAP at pos. */
    static Node mapped(byte[] msg, int pos)
    {
        return named(msg, pos + NIDIO.OFFSET_FM_NAME, msg[pos + NIDIO.OFFSET_FM_NAMELEN] & 0xFF);
    }

    /** A new node with the name of nameLen chars encoded at pos. */
    static Node named(byte[] msg, int pos, int nameLen)
    {
        Node node = new Node();
        node.nameLen = nameLen;
        node.name = new byte[NIDIO.FM_MAP_LEN(nameLen)];
        NifUtil.getByteArray(msg, pos, node.name, 0, node.name.length);
        node.create = node.update = NIDIO.getLocalTime();
        return node;
    }

    /** The node in that folder whose name is named's, whatever its case, or null. */
    static Node sibling(Account account, int parent, Node named)
    {
        int lowerCase = NIDIO.FM_ENC_LEN(named.nameLen);
        for (Node node : account.nodes.values())
        {
            if (node.parent == parent && node.nameLen == named.nameLen
                && NifUtil.compareByteArray(node.name, 0, named.name, 0, lowerCase) == 0)
                return node;
        }
        return null;
    }

    static void add(Account account, int parent, Node node)
    {
        node.id = account.nextId++;
        node.parent = parent;
        account.nodes.put(node.id, node);
        ++account.syncIdx;
    }

    /** The node and every node below it. */
    static List<Node> below(Account account, Node top)
    {
        List<Node> nodes = new ArrayList<Node>();
        nodes.add(top);
        for (int i = 0; i < nodes.size(); i++)
        {
            for (Node node : account.nodes.values())
            {
                if (node.parent == nodes.get(i).id)
                    nodes.add(node);
            }
        }
        return nodes;
    }

    static int used(Account account)
    {
        int used = 0;
        for (Node node : account.nodes.values())
            used += node.length;
        return used;
    }

    static byte[] filemap(Node node, Account account)
    {
        byte[] map = new byte[NIDIO.computeSizeofFILEMAP(node.nameLen)];
        map[NIDIO.OFFSET_FM_NAMELEN] = (byte) node.nameLen;
        NifUtil.setInt4Byte(map, NIDIO.OFFSET_FM_FID, node.id);
        NifUtil.setInt4Byte(map, NIDIO.OFFSET_FM_SYNCIDX, account.syncIdx);
        NifUtil.setInt4Byte(map, NIDIO.OFFSET_FM_CREATE, node.create);
        NifUtil.setInt4Byte(map, NIDIO.OFFSET_FM_UPDATE, node.update);
        NifUtil.setInt4Byte(map, NIDIO.OFFSET_FM_LENGTH, node.length);
        map[NIDIO.OFFSET_FM_FLAGS] = (byte) (node.dir ? NIDIO.FM_DIR : 0);
        NifUtil.setByteArray(map, NIDIO.OFFSET_FM_NAME, node.name, 0, node.name.length);
        return map;
    }

    /**
     * The listing as getDirImage2 parses it: the account, then Home and each folder below it, folder
     * by folder, each an SO_DIR followed by a FILEMAP for each of its folders and files.
     */
    byte[] syncData(Account account)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] record = new byte[12];
        out.write(NIDIO.SO_OBJ);
        NifUtil.setInt4Byte(record, NIDIO.OFFSET_SO_SYNCIDX, account.syncIdx);
        NifUtil.setInt4Byte(record, NIDIO.OFFSET_SO_SPACE, used(account));
        NifUtil.setInt4Byte(record, NIDIO.OFFSET_SO_MAXSPACE, m_quota);
        out.write(record, 0, NIDIO.sizeofSOBJ);
        List<Node> dirs = new ArrayList<Node>();
        dirs.add(account.nodes.get(1));
        for (int i = 0; i < dirs.size(); i++)
        {
            Node dir = dirs.get(i);
            out.write(NIDIO.SO_DIR);
            NifUtil.setInt4Byte(record, NIDIO.SD_PDID, dir.parent);
            NifUtil.setInt4Byte(record, NIDIO.SD_DID, dir.id);
            NifUtil.setInt4Byte(record, NIDIO.SD_MRSYNCIDX, account.syncIdx);
            out.write(record, 0, NIDIO.sizeofSDIR);
            for (Node node : account.nodes.values())
            {
                if (node.parent != dir.id)
                    continue;
                if (node.dir)
                    dirs.add(node);
                out.write(NIDIO.SO_FILEMAP);
                byte[] map = filemap(node, account);
                out.write(map, 0, map.length);
            }
        }
        out.write(NIDIO.SO_END);
        return out.toByteArray();
    }
}
