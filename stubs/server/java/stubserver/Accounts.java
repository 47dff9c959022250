// Part of the stand-in servers (see StubServer): the users, their passwords and the access tokens the login issues.
// The homeserver and the platform APIs share them, so both see the same users.
package stubserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    public static class Account {
        public final String userId;
        public String password;
        public String displayName;
        public String phone;
        public String avatarUrl;

        Account(String userId, String password) {
            this.userId = userId;
            this.password = password;
        }
    }

    private final Map<String, Account> users = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** token -> the device whose login of the same client type ended it */
    private final Map<String, String> kicked = new ConcurrentHashMap<>();
    /** access token -> when it ends (ms) */
    private final Map<String, Long> ends = new ConcurrentHashMap<>();
    /** How long an access token lasts (seconds, the expires_in of a login or refresh); a test may shorten it. */
    public volatile long tokenLifetime = 30 * 60;

    /** Adds a user (a full Matrix id such as @alice:localhost) that may log in with the password. */
    public Account add(String userId, String password) {
        Account account = new Account(userId, password);
        users.put(userId, account);
        return account;
    }

    public Account get(String userId) {
        return users.get(userId);
    }

    public Account byPhone(String phone) {
        for (Account account : users.values()) {
            if (phone != null && phone.equals(account.phone)) return account;
        }
        return null;
    }

    /** A new six-digit code for a phone, as the SMS would bring it; checkSmsCode takes it once. */
    public String issueSmsCode(String phone) {
        String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    public boolean checkSmsCode(String phone, String code) {
        return phone != null && code != null && smsCodes.remove(phone, code);
    }

    public Iterable<Account> all() {
        return users.values();
    }

    /** A new access token for the user; the caller keeps it with the refresh token it also gets. */
    public String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        ends.put(token, System.currentTimeMillis() + tokenLifetime * 1000);
        return token;
    }

    public String issueRefreshToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        refreshTokens.put(token, account);
        return token;
    }

    public Account byRefreshToken(String token) {
        return token == null ? null : refreshTokens.remove(token);
    }

    /** The user of an access token that has not ended. */
    public Account byToken(String token) {
        return token == null || ends.getOrDefault(token, 0L) < System.currentTimeMillis() ? null : tokens.get(token);
    }

    public void revoke(String token) {
        if (token != null) tokens.remove(token);
    }

    /** Ends a device's tokens because its user logged in on another device of the same client type (named here). */
    public void kick(String token, String refreshToken, String byDevice) {
        for (String ended : new String[]{token, refreshToken}) {
            if (ended == null) continue;
            tokens.remove(ended);
            refreshTokens.remove(ended);
            kicked.put(ended, byDevice);
        }
    }

    /** The device whose login ended this token, or null when no login did. */
    public String kickedBy(String token) {
        return token == null ? null : kicked.get(token);
    }
}
