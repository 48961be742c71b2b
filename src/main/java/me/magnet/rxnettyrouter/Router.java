/*
 * Declares the single operation for dispatching a request, given the path left unconsumed by
 * enclosing mounts.
 */
package me.magnet.rxnettyrouter;

import io.reactivex.netty.protocol.http.server.HttpServerRequest;
import io.reactivex.netty.protocol.http.server.HttpServerResponse;

import rx.Observable;

public interface Router<I, O> {

    Observable<Void> route(String relativePath, HttpServerRequest<I> request, HttpServerResponse<O> response);

}
