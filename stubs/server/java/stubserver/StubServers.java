// Start of the stand-in servers (see StubServer): one HTTP server on a loopback port with the homeserver (MatrixApi)
// and the platform's APIs, and two seed users. Usage: StubServers [port, 0 for any] [password of the seed users].
package stubserver;

public class StubServers {

    public static final String SERVER_NAME = "localhost";
    public static final String DEFAULT_PASSWORD = "secret";

    /** Registers every API on the server: this is the one place where they are listed. */
    public static void registerApis(StubServer server) {
        new MatrixApi(server, SERVER_NAME);
        PlatformApi.registerAll(server);      // the platform's REST APIs and the licence server
    }

    /** The seed users: @alice and @bob, each with a display name and a phone number for the SMS login. */
    public static void seed(StubServer server, String password) {
        Accounts.Account alice = server.accounts.add("@alice:" + SERVER_NAME, password);
        alice.displayName = "Alice";
        alice.phone = "13800000001";
        Accounts.Account bob = server.accounts.add("@bob:" + SERVER_NAME, password);
        bob.displayName = "Bob";
        bob.phone = "13800000002";
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        registerApis(server);
        seed(server, args.length > 1 ? args[1] : DEFAULT_PASSWORD);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }
}
