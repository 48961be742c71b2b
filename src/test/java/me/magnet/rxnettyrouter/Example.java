package me.magnet.rxnettyrouter;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.protocol.http.server.RequestHandler;

/**
 * Starts an HTTP server on the port given as the first argument (default 8080) that routes with a
 * {@link RelativeRouter}; each handler answers with its route and the path it saw.
 */
public class Example {

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

        // Patterns here are relative to the mount point, so GET /users/42 is matched as "/42".
        RelativeRouter<ByteBuf, ByteBuf> users = new RelativeRouter<ByteBuf, ByteBuf>()
                .get("/([0-9]+)", reply("get user"));

        RelativeRouter<ByteBuf, ByteBuf> router = new RelativeRouter<ByteBuf, ByteBuf>()
                .get("/hello", reply("get hello"))
                .post("/items", reply("post items"))
                .all("/any", reply("all any"))
                .use("/users", users);

        // startAndWait blocks the main thread, so the process keeps serving until the server shuts
        // down.
        RxNetty.createHttpServer(port, router).startAndWait();
    }

    private static RequestHandler<ByteBuf, ByteBuf> reply(String route) {
        return (request, response) -> response.writeStringAndFlush(route + " " + request.getPath() + "\n");
    }

}
