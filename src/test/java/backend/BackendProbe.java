package backend;

/** What the backend stand-in holds, read by the job tests. */
public class BackendProbe {
    public static String name(ChatBackend backend, String jid) {
        synchronized (backend) {
            ChatBackend.Account account = backend.accounts.get(jid);
            return account == null ? null : account.name;
        }
    }
}
