package backend;

/** What the backend stand-in holds, read by the job tests. */
public class BackendProbe {
    public static String name(ChatBackend backend, String jid) {
        synchronized (backend) {
            ChatBackend.Account account = backend.accounts.get(jid);
            return account == null ? null : account.name;
        }
    }

    public static String picUrl(ChatBackend backend, String jid) {
        synchronized (backend) {
            ChatBackend.Account account = backend.accounts.get(jid);
            return account == null ? null : account.picUrl;
        }
    }

    public static boolean online(ChatBackend backend, String jid) {
        synchronized (backend) {
            return backend.online.contains(jid);
        }
    }

    public static String pushToken(ChatBackend backend, String jid) {
        synchronized (backend) {
            return backend.accounts.get(jid).pushToken;
        }
    }

    /** The backend operator pushes an info action to the user, from the backend's address. */
    public static void pushInfo(ChatBackend backend, String jid, String actionType, String... keyValues) {
        backend.deliver(jid, ChatBackend.info(ChatBackend.BACKEND_JID, actionType, keyValues));
    }
}
