/*
 * Runs each RelativeRouter test against a real RxNetty HTTP server: a test adds routes to a
 * router, passes it to start, then sends requests with call and compares the "status body" string
 * it gets back. Each reply handler writes a fixed body, so the body shows which route answered.
 * start must run before call, because call reads the port from the server it creates, and
 * stopServer shuts that server down after each test.
 */
package me.magnet.rxnettyrouter;

import static org.junit.Assert.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpMethod;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.protocol.http.client.HttpClientRequest;
import io.reactivex.netty.protocol.http.server.HttpServer;
import io.reactivex.netty.protocol.http.server.RequestHandler;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class RelativeRouterTest {

    /**
     * JUnit 4 makes a new test object for each test method, so every test begins with an empty
     * router.
     */
    private final RelativeRouter<ByteBuf, ByteBuf> router = new RelativeRouter<>();

    private HttpServer<ByteBuf, ByteBuf> server;

    @After
    public void stopServer() throws InterruptedException {
        server.shutdown();
    }

    @Test
    public void methodRoutesAnswerTheirOwnMethodFirstMatchFirst() {
        // The catch-all "/.*" is added last; the expected replies show that the first matching
        // route wins.
        router.get("/item", reply("get")).post("/item", reply("post")).put("/item", reply("put"))
                .patch("/item", reply("patch")).delete("/item", reply("delete")).all("/.*", reply("later"));
        start(router);
        for (String method : new String[] {"GET", "POST", "PUT", "PATCH", "DELETE"}) {
            // For example, "PATCH" is expected to return "200 patch".
            assertEquals("200 " + method.toLowerCase(), call(method, "/item"));
        }
    }

    @Test
    public void allAnswersEveryMethod() {
        router.all("/any", reply("any"));
        start(router);
        assertEquals("200 any", call("GET", "/any"));
        assertEquals("200 any", call("PATCH", "/any"));
    }

    @Test
    public void unmatchedRequestIs404WithEmptyBody() {
        router.get("/item", reply("get"));
        start(router);
        assertEquals("404 ", call("GET", "/nope"));
        // A path that only has a GET route still returns 404 for a POST.
        assertEquals("404 ", call("POST", "/item"));
    }

    @Test
    public void mountsNestAndGroupsInPrefixKeepTheRest() {
        // For "/v1/users/42", "/(v[0-9])" takes "/v1", the inner mount takes "/users", and "/42"
        // is left to match "/([0-9]+)".
        router.use("/(v[0-9])", new RelativeRouter<ByteBuf, ByteBuf>()
                .use("/users", new RelativeRouter<ByteBuf, ByteBuf>().get("/([0-9]+)", reply("user"))));
        start(router);
        assertEquals("200 user", call("GET", "/v1/users/42"));
    }

    @Test
    public void missInMountIs404AndLaterRoutesAreNotTried() {
        router.use("/users", new RelativeRouter<ByteBuf, ByteBuf>().get("/([0-9]+)", reply("user")))
                .get("/users/.*", reply("parent"));
        start(router);
        // "/users/abc" enters the mount but fails "/([0-9]+)". The 404 shows that the later
        // "/users/.*" route is never tried.
        assertEquals("404 ", call("GET", "/users/abc"));
    }

    @Test
    public void useWithoutPrefixHandsOnEveryPathUnderOwnPrefix() {
        start(new RelativeRouter<ByteBuf, ByteBuf>("/api")
                .use(new RelativeRouter<ByteBuf, ByteBuf>().get("/users", reply("users"))));
        assertEquals("200 users", call("GET", "/api/users"));
    }

    @Test
    public void ownPrefixAppliesAtTopAndWhenMounted() {
        start(new RelativeRouter<ByteBuf, ByteBuf>("/api").get("/users", reply("top"))
                .use("/v1", new RelativeRouter<ByteBuf, ByteBuf>("/api").get("/users", reply("mounted"))));
        assertEquals("200 top", call("GET", "/api/users"));
        assertEquals("404 ", call("GET", "/users"));
        // The path is built from the outer prefix "/api", the mount "/v1", the inner router's own
        // "/api", and then "/users".
        assertEquals("200 mounted", call("GET", "/api/v1/api/users"));
    }

    @Test
    public void customRouterReceivesRelativePath() {
        // This handler receives the part of the path left after "/custom".
        router.use("/custom", (relativePath, request, response) -> response.writeStringAndFlush(relativePath));
        start(router);
        assertEquals("200 /a/b", call("GET", "/custom/a/b"));
    }

    @Test
    public void patternMustMatchWholePathButNotQuery() {
        router.get("/users", reply("users"));
        start(router);
        assertEquals("404 ", call("GET", "/users/1"));
        // The query string is not part of the matched path.
        assertEquals("200 users", call("GET", "/users?page=2"));
    }

    private static RequestHandler<ByteBuf, ByteBuf> reply(String body) {
        return (request, response) -> response.writeStringAndFlush(body);
    }

    private void start(RequestHandler<ByteBuf, ByteBuf> handler) {
        // Port 0 lets the operating system pick a free port. call reads the chosen port back
        // through getServerPort.
        server = RxNetty.createHttpServer(0, handler).start();
    }

    /** Sends a request to the running server and returns "status body". */
    private String call(String method, String uri) {
        // reduce starts from the status code and a space and appends each content chunk, so an
        // empty body gives "404 ".
        return RxNetty.createHttpClient("localhost", server.getServerPort())
                .submit(HttpClientRequest.<ByteBuf>create(HttpMethod.valueOf(method), uri))
                .flatMap(response -> response.getContent()
                        .map(content -> content.toString(StandardCharsets.UTF_8))
                        .reduce(response.getStatus().code() + " ", String::concat))
                .toBlocking().single();
    }

}
