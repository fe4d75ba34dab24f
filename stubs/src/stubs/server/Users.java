/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import java.net.SocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The accounts and the signed-in sessions of the stand-in server, kept in memory only.
 * All methods are thread-safe.
 */
public final class Users {

    /** A session counts as online while it was heard from within this time. */
    public static final long SESSION_ONLINE_TIME = 10_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account made with "register". */
    private static final class Account {
        private final String username;
        private final String password;
        private final long registerTime = Instant.now().getEpochSecond();
        private String rememberKey;

        private Account(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * A sign-in: the key hash that the auth service gave out, and once the gateway accepted
     * it ({@code L}), the address of the client's login socket that then receives all room replies.
     */
    public static final class Session {
        private final String username;
        private final String keyHash;
        private volatile SocketAddress loginAddress;
        private volatile long lastSeen;

        private Session(String username, String keyHash) {
            this.username = username;
            this.keyHash = keyHash;
        }

        /** @return The username */
        public String getUsername() { return username; }
        /** @return The key hash of this sign-in */
        public String getKeyHash() { return keyHash; }
        /** @return The address of the client's login socket, or null before the gateway login */
        public SocketAddress getLoginAddress() { return loginAddress; }

        /**
         * Returns whether the client logged in at the gateway and was heard from lately.
         * @param now - The current time in milliseconds
         * @return true if the session is online
         */
        public boolean isOnline(long now) {
            return loginAddress != null && now - lastSeen <= SESSION_ONLINE_TIME;
        }

        /**
         * Sets the address of the client's login socket (gateway {@code L}).
         * @param loginAddress - The address the login came from
         */
        public void setLoginAddress(SocketAddress loginAddress) {
            this.loginAddress = loginAddress;
            touch();
        }

        /** Notes that the client was just heard from. */
        public void touch() {
            lastSeen = System.currentTimeMillis();
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessionsByKey = new HashMap<>();
    private final Map<String, Session> sessionsByUser = new HashMap<>();
    private final Badges badges = new Badges(Badges.DEFAULT_FILE);

    /**
     * Creates an account.
     * @param username - The username
     * @param password - The password
     * @return true if created, false if the name is taken
     */
    public synchronized boolean register(String username, String password) {
        if (accounts.containsKey(username.toLowerCase())) return false;
        accounts.put(username.toLowerCase(), new Account(username, password));
        return true;
    }

    /**
     * Returns when an account was registered.
     * @param username - The username of an account
     * @return The time in epoch seconds
     */
    public synchronized long getRegisterTime(String username) {
        return accounts.get(username.toLowerCase()).registerTime;
    }

    /** @return The users' badges */
    public Badges getBadges() {
        return badges;
    }

    /**
     * Checks a password, or a remember key given in its place, and starts a new session.
     * A former session of the same user ends.
     * @param username - The username
     * @param password - The password, or the remember key given out before
     * @return The new session, or null if the details are wrong
     */
    public synchronized Session logIn(String username, String password) {
        Account account = username == null ? null : accounts.get(username.toLowerCase());
        if (account == null || !account.username.equals(username)
            || !account.password.equals(password) && !password.equals(account.rememberKey)) return null;

        Session old = sessionsByUser.remove(account.username);
        if (old != null) sessionsByKey.remove(old.keyHash);
        Session session = new Session(account.username, HexFormat.of().withUpperCase().formatHex(randomBytes(16)));
        session.touch();
        sessionsByKey.put(session.keyHash, session);
        sessionsByUser.put(account.username, session);
        return session;
    }

    /**
     * Returns the user's remember key, making one if there is none.
     * @param username - The username of an account
     * @return The remember key (32 characters, within the client's password length)
     */
    public synchronized String getOrCreateRememberKey(String username) {
        Account account = accounts.get(username.toLowerCase());
        if (account.rememberKey == null)
            account.rememberKey = HexFormat.of().formatHex(randomBytes(16));
        return account.rememberKey;
    }

    /**
     * Withdraws the user's remember key (a login without "remember me").
     * @param username - The username of an account
     */
    public synchronized void forgetRememberKey(String username) {
        Account account = accounts.get(username.toLowerCase());
        if (account != null) account.rememberKey = null;
    }

    /**
     * Looks a session up by its key hash.
     * @param keyHash - The key hash
     * @return The session, or null if no current sign-in has this key hash
     */
    public synchronized Session getSessionByKey(String keyHash) {
        return keyHash == null ? null : sessionsByKey.get(keyHash);
    }

    /**
     * Looks a session up by the username and key hash that start the client's requests.
     * @param username - The username
     * @param keyHash - The key hash
     * @return The session, or null if they don't belong together
     */
    public synchronized Session getSession(String username, String keyHash) {
        Session session = getSessionByKey(keyHash);
        return session != null && session.username.equals(username) ? session : null;
    }

    /**
     * Returns the current session of a user.
     * @param username - The username
     * @return The session, or null if the user isn't signed in
     */
    public synchronized Session getSessionByUser(String username) {
        return sessionsByUser.get(username);
    }

    /**
     * Ends a session.
     * @param session - The session to end
     */
    public synchronized void logOut(Session session) {
        sessionsByKey.remove(session.keyHash, session);
        sessionsByUser.remove(session.username, session);
    }

    /**
     * Returns the sessions that are online now.
     * @return The online sessions
     */
    public synchronized List<Session> getOnlineSessions() {
        long now = System.currentTimeMillis();
        List<Session> list = new ArrayList<>();
        for (Session session : sessionsByKey.values())
            if (session.isOnline(now)) list.add(session);
        return list;
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
