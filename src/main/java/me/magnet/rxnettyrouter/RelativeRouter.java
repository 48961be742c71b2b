/*
 * Dispatches HTTP requests by matching the path, and optionally the method, against an ordered
 * list of regex routes. A match either calls a handler or hands the unmatched tail of the path to
 * a mounted sub-router. The registration methods prepend this router's own path prefix to each
 * regex and append a route. handle starts dispatch with the full request path, and route walks the
 * list in registration order, so the first match wins and a request that matches nothing gets a
 * 404.
 */
package me.magnet.rxnettyrouter;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;
import io.reactivex.netty.protocol.http.server.RequestHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;

public class RelativeRouter<I, O> implements RequestHandler<I, O>, Router<I, O> {

    /**
     * Prefix concatenated, as regex text, in front of every pattern registered here; empty by
     * default.
     */
    private final String path;

    /**
     * Copy-on-write so routes can be added while requests iterate over the list; each loop sees a
     * snapshot.
     */
    private final List<Route<I, O>> routes;

    public RelativeRouter() {
        this("");
    }

    public RelativeRouter(String path) {
        this.path = path;
        this.routes = new CopyOnWriteArrayList<>();
    }

    @Override
    public Observable<Void> handle(HttpServerRequest<I> request, HttpServerResponse<O> response) {
        // Top-level entry: nothing has been consumed yet, so the full request path is the relative
        // path.
        return route(request.getPath(), request, response);
    }

    @Override
    public Observable<Void> route(String relativePath, HttpServerRequest<I> request, HttpServerResponse<O> response) {
        // Order matters: an earlier broad route such as all(".*", h) shadows every later route.
        for (Route<I, O> route : routes) {
            if (route.matches(relativePath, request)) {
                return route.handle(relativePath, request, response);
            }
        }

        // finish request with not found
        response.setStatus(HttpResponseStatus.NOT_FOUND);
        // The status is set before closing so that the 404 is what gets sent.
        return response.close();
    }


    public RelativeRouter<I, O> use(Router<I, O> router) {
        this.routes.add(new RouterRoute<>(this.path, router));
        return this;
    }

    public RelativeRouter<I, O> use(String pathRegex, Router<I, O> router) {
        // Example: prefix "/api" with use("/v1", r) compiles "/api/v1(.*)", so "/api/v1/users"
        // passes "/users" to r.
        this.routes.add(new RouterRoute<>(this.path + pathRegex, router));
        return this;
    }

    public RelativeRouter<I, O> all(String pathRegex, RequestHandler<I, O> requestHandler) {
        // A null method makes RequestRoute accept any HTTP method.
        this.routes.add(new RequestRoute<>(this.path + pathRegex, null, requestHandler));
        return this;
    }

    public RelativeRouter<I, O> get(String pathRegex, RequestHandler<I, O> requestHandler) {
        this.routes.add(new RequestRoute<>(this.path + pathRegex, HttpMethod.GET, requestHandler));
        return this;
    }

    public RelativeRouter<I, O> post(String pathRegex, RequestHandler<I, O> requestHandler) {
        this.routes.add(new RequestRoute<>(this.path + pathRegex, HttpMethod.POST, requestHandler));
        return this;
    }

    public RelativeRouter<I, O> put(String pathRegex, RequestHandler<I, O> requestHandler) {
        this.routes.add(new RequestRoute<>(this.path + pathRegex, HttpMethod.PUT, requestHandler));
        return this;
    }

    public RelativeRouter<I, O> patch(String pathRegex, RequestHandler<I, O> requestHandler) {
        this.routes.add(new RequestRoute<>(this.path + pathRegex, HttpMethod.PATCH, requestHandler));
        return this;
    }

    public RelativeRouter<I, O> delete(String pathRegex, RequestHandler<I, O> requestHandler) {
        this.routes.add(new RequestRoute<>(this.path + pathRegex, HttpMethod.DELETE, requestHandler));
        return this;
    }

    private interface Route<I, O> {

        boolean matches(String relativePath, HttpServerRequest<I> request);

        Observable<Void> handle(String relativePath, HttpServerRequest<I> request, HttpServerResponse<O> response);

    }

    private static class RequestRoute<I, O> implements Route<I, O> {

        private final Pattern pathPattern;
        private final HttpMethod method;
        private final RequestHandler<I, O> requestHandler;

        public RequestRoute(final String path, final HttpMethod method, final RequestHandler<I, O> requestHandler) {
            // Compiled once per route; matches() later requires the whole path to match, not just
            // a prefix.
            pathPattern = Pattern.compile(path);
            this.method = method;
            this.requestHandler = requestHandler;
        }

        @Override
        public boolean matches(String relativePath, HttpServerRequest<I> request) {
            // The null check comes second because equals(null) is simply false, so a route with a
            // null method still matches.
            return pathPattern.matcher(relativePath).matches() && (request.getHttpMethod().equals(method) || method == null);
        }

        @Override
        public Observable<Void> handle(String relativePath, HttpServerRequest<I> request, HttpServerResponse<O> response) {
            return requestHandler.handle(request, response);
        }

    }

    private static class RouterRoute<I, O> implements Route<I, O> {

        private final Pattern pathPattern;
        private final Router<I, O> router;

        public RouterRoute(final String path, final Router<I, O> router) {
            // Appending a final capture group lets a mount match any tail; since its parenthesis
            // opens last, it is always the highest-numbered group.
            this.pathPattern = Pattern.compile(path + "(.*)");
            this.router = router;
        }

        @Override
        public boolean matches(String relativePath, HttpServerRequest<I> request) {
            return pathPattern.matcher(relativePath).matches();
        }

        @Override
        public Observable<Void> handle(String relativePath, HttpServerRequest<I> request, HttpServerResponse<O> response) {
            // get the subpath of this mount
            final Matcher matcher = pathPattern.matcher(relativePath);
            // matches() must run on this fresh Matcher before group() can be read; it succeeds
            // because matches() already accepted this path.
            matcher.matches();
            final String subPath = matcher.group(matcher.groupCount());

            // The sub-router sees only the tail, so its own patterns are relative to the mount
            // point.
            return router.route(subPath, request, response);
        }

    }

}
