/*
 * Starts one RequestHandler for the whole class, then sends real GET requests to localhost:8080
 * with java.net.http and checks status codes and the raw JSON text. All tests share that server
 * and its database, so they use distinct usernames, add System.nanoTime() to names and messages,
 * or reset rows through handler.db.conn before acting. The last test calls the chat-naming helpers
 * directly, without HTTP.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives each route over HTTP against the server App starts, on the real chatapp database.
 */
public class RequestHandlerTest {
    static HttpClient client = HttpClient.newHttpClient();
    static RequestHandler handler;

    @BeforeAll
    static void startServer() throws Exception {
        handler = new RequestHandler();
        handler.startServer();
    }

    /**
     * Returns the response whatever its status, for tests that expect a 400.
     */
    static HttpResponse<String> call(String pathAndQuery) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080" + pathAndQuery)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Fails the test on any status other than 200, using the body as the message so a 400 reason
     * shows.
     */
    static String get(String pathAndQuery) throws Exception {
        HttpResponse<String> response = call(pathAndQuery);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void pingRecordsUserLoadsFakeUsersAndLinksToEveryone() throws Exception {
        // Removing both rows first makes this ping the one that recreates the fake user alice and
        // the guest pinger.
        handler.db.conn.update("DELETE FROM users WHERE username IN ('alice', 'pinger')");
        get("/ping?username=pinger");
        String users = get("/users");
        // These checks match Gson's text literally, so they also depend on field order and
        // spacing.
        assertTrue(users.contains("\"username\":\"pinger\",\"userType\":\"GUEST\""), users);
        assertTrue(users.contains("\"username\":\"alice\",\"userType\":\"FAKE\""), users);
        String activity = get("/activity?username=pinger");
        assertTrue(activity.contains("\"chatEnvironment\":\"main-chat\""), activity);
        // A direct chat is named by the two usernames joined in alphabetical order.
        assertTrue(activity.contains("\"chatEnvironment\":\"alice-pinger\""), activity);
    }

    @Test
    void pingDropsQuietGuestsWithTheirRelationsButKeepsFakeUsers() throws Exception {
        get("/ping?username=quietguest");
        // Backdates the quiet guest and the fake user bruno by 90 seconds so the next ping's sweep
        // sees both as inactive. Only the guest is removed, and its relations go with it, giving
        // "[]".
        assertTrue(handler.db.conn.update(
                "UPDATE users SET last_login = NOW() - INTERVAL '90 seconds' WHERE username IN ('quietguest', 'bruno')"));
        get("/ping?username=activeguest");
        String users = get("/users");
        assertFalse(users.contains("\"quietguest\""), users);
        assertTrue(users.contains("\"bruno\""), users);
        assertEquals("[]", get("/activity?username=quietguest"));
    }

    @Test
    void manifoldBecomesARoomOfEveryoneWhoPings() throws Exception {
        // The nanoTime part gives a room name no earlier run has used, ending in -chat like
        // main-chat.
        String room = "book" + System.nanoTime() + "-chat";
        get("/manifold?name=" + room + "&username=reader");
        get("/ping?username=reader");
        // The room exists before the ping, so the relations the ping rebuilds include it.
        assertTrue(get("/activity?username=reader").contains("\"chatEnvironment\":\"" + room + "\""));
    }

    @Test
    void directMessageIsStoredInOrderAndOpensUnreadForTheOtherUser() throws Exception {
        get("/ping?username=amy");
        get("/ping?username=bob");
        get("/ping?username=amy");
        get("/close?username=amy&chatEnvironment=amy-bob");
        // The first message encodes spaces as + and the second as %20. Both decode to spaces, so
        // the stored text matches these strings.
        String first = "hi amy " + System.nanoTime();
        String second = "hello bob " + System.nanoTime();
        get("/message?chatEnvironment=amy-bob&username=bob&message=" + first.replace(" ", "+"));
        get("/message?chatEnvironment=amy-bob&username=amy&message=" + second.replace(" ", "%20"));
        String messages = get("/messages?chatEnvironment=amy-bob");
        assertTrue(messages.indexOf(first) >= 0 && messages.indexOf(first) < messages.indexOf(second), messages);
        assertTrue(get("/dms?username=amy").contains("\"username\":\"bob\""));
        // amy closed this chat before either message, yet it shows in her activity with newMessage
        // true.
        assertTrue(get("/activity?username=amy").contains("{\"chatEnvironment\":\"amy-bob\",\"newMessage\":true}"));
    }

    @Test
    void openMarksReadAndCloseRemovesFromDirectChats() throws Exception {
        get("/ping?username=carol");
        get("/ping?username=dave");
        get("/message?chatEnvironment=carol-dave&username=carol&message=unread");
        get("/open?username=dave&chatEnvironment=carol-dave");
        assertTrue(get("/dms?username=dave").contains("\"username\":\"carol\""));
        // Opening clears the unread flag, so newMessage is false for dave.
        assertTrue(get("/activity?username=dave").contains("{\"chatEnvironment\":\"carol-dave\",\"newMessage\":false}"));
        get("/close?username=dave&chatEnvironment=carol-dave");
        // Closing removes the chat from dave's DM list entirely.
        assertEquals("[]", get("/dms?username=dave"));
    }

    @Test
    void badDirectChatNameAnswers400AndServerGoesOn() throws Exception {
        // "amy" has no dash to split on, so the route answers 400 with the reason as its body.
        HttpResponse<String> response = call("/open?username=amy&chatEnvironment=amy");
        assertEquals(400, response.statusCode());
        assertEquals("Invalid input format. Expected 'user1-user2'.", response.body());
        // Three parts are rejected too, and the final /users call proves the server still answers.
        assertEquals(400, call("/message?chatEnvironment=a-b-c&username=a&message=x").statusCode());
        get("/users");
    }

    @Test
    void chatNamingRules() {
        // splitManifoldComponents puts the given user first and the other participant second,
        // while a room name like main-chat comes back whole.
        assertArrayEquals(new String[] {"bob", "amy"}, SQLDatabaseCalls.splitManifoldComponents("bob", "amy-bob"));
        assertArrayEquals(new String[] {"amy", "bob"}, SQLDatabaseCalls.splitManifoldComponents("amy", "amy-bob"));
        assertArrayEquals(new String[] {"amy", "main-chat"}, SQLDatabaseCalls.splitManifoldComponents("amy", "main-chat"));
        assertThrows(IllegalArgumentException.class, () -> SQLDatabaseCalls.splitUsers("amy"));
        SQLDatabaseCalls db = handler.db;
        // Either argument order gives the same sorted name, and a room name is returned unchanged.
        assertEquals("amy-bob", db.combineStringsAlphabetically("bob", "amy"));
        assertEquals("amy-bob", db.combineStringsAlphabetically("amy", "bob"));
        assertEquals("main-chat", db.combineStringsAlphabetically("amy", "main-chat"));
        assertEquals("main-chat", db.combineStringsAlphabetically("main-chat", "amy"));
    }
}
