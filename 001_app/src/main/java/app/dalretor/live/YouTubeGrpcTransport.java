/*
 * Opens a TLS gRPC server stream that lists messages from one YouTube live chat and returns a
 * handle that stops it. The request carries a bearer token header and an optional page token.
 * Responses are pulled one at a time: each goes to the batch consumer, and only then is the next
 * one requested. The caller's close and the stream's own end share a single `closed` flag, so the
 * call is cancelled and the channel shut down at most once. `ended` is called only when the stream
 * itself finishes first.
 */
package app.dalretor.live;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;
import io.grpc.stub.MetadataUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import youtube.api.v3.StreamList;
import youtube.api.v3.V3DataLiveChatMessageServiceGrpc;

public final class YouTubeGrpcTransport {
    public interface Stream extends AutoCloseable { @Override void close(); }

    public static Stream open(
        String access,
        String chat,
        String cursor,
        Consumer<StreamList.LiveChatMessageListResponse> batch,
        Consumer<Status.Code> ended
    ) {
        // Rejects a bad chat id with IllegalArgumentException before any channel is built.
        YouTubeProtocol.id(chat);
        // The token goes into the header as "Bearer " + access, so whitespace is refused. The
        // cursor may be empty, meaning no page token, but not null. Both are capped at 8192
        // characters.
        if (access == null || access.isBlank() || access.length() > 8192 || access.chars().anyMatch(Character::isWhitespace)
            || cursor == null || cursor.length() > 8192) throw new IllegalArgumentException("Invalid YouTube stream");
        // Each open gets its own channel. Any inbound message over 8 MiB fails the call instead of
        // being delivered.
        var channel = OkHttpChannelBuilder.forAddress("youtube.googleapis.com", 443)
            .useTransportSecurity()
            .maxInboundMessageSize(8 * 1024 * 1024)
            .build();
        var closed = new AtomicBoolean();
        // Stays null until gRPC calls beforeStart, so a close that runs earlier only shuts down
        // the channel.
        var active = new AtomicReference<ClientCallStreamObserver<StreamList.LiveChatMessageListRequest>>();
        // Caller-side stop: it cancels and shuts down but never calls `ended`, because winning the
        // flag here keeps finish from reporting.
        Runnable closure = () -> {
            if (closed.compareAndSet(false, true)) {
                var call = active.get();
                if (call != null) call.cancel("Connection stopped", null);
                channel.shutdownNow();
            }
        };
        var headers = new Metadata();
        headers.put(
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER),
            "Bearer " + access
        );
        var request = StreamList.LiveChatMessageListRequest.newBuilder()
            .setLiveChatId(chat)
            .addPart("id")
            .addPart("snippet")
            .addPart("authorDetails");
        // A blank cursor starts the listing with no page token.
        if (!cursor.isBlank()) request.setPageToken(cursor);
        try {
            V3DataLiveChatMessageServiceGrpc
                .newStub(channel)
                .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
                .streamList(
                    request.build(),
                    new ClientResponseObserver<StreamList.LiveChatMessageListRequest, StreamList.LiveChatMessageListResponse>() {
                        @Override
                        public void beforeStart(ClientCallStreamObserver<StreamList.LiveChatMessageListRequest> call) {
                            active.set(call);
                            // Only one response is delivered until request(1) is called, which
                            // lets the consumer's pace throttle the stream.
                            call.disableAutoRequestWithInitial(1);
                            // Catches a close that ran before `active` was set, when the closure
                            // could not cancel the call itself.
                            if (closed.get()) call.cancel("Connection stopped", null);
                        }

                        @Override
                        public void onNext(StreamList.LiveChatMessageListResponse response) {
                            if (closed.get()) return;
                            try {
                                batch.accept(response);
                                var call = active.get();
                                // The next response is requested only after the consumer returns.
                                // If the consumer throws, the stream ends as DATA_LOSS instead of
                                // continuing.
                                if (!closed.get() && call != null) call.request(1);
                            } catch (RuntimeException rejected) {
                                finish(io.grpc.Status.Code.DATA_LOSS);
                            }
                        }

                        // Whichever of close and finish flips the flag first does the teardown, so
                        // `ended` fires at most once.
                        private void finish(io.grpc.Status.Code code) {
                            if (closed.compareAndSet(false, true)) {
                                var call = active.get();
                                if (call != null) call.cancel("Stream ended", null);
                                channel.shutdownNow();
                                ended.accept(code);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Maps the failure to its gRPC status code, for example
                            // UNAUTHENTICATED for a rejected token.
                            finish(io.grpc.Status.fromThrowable(error).getCode());
                        }

                        @Override
                        public void onCompleted() {
                            finish(io.grpc.Status.Code.OK);
                        }
                    }
                );
        } catch (RuntimeException failed) {
            // If starting the call throws, the channel is released before the exception is
            // rethrown.
            closure.run();
            throw failed;
        }
        // Closing the returned Stream runs the closure and can be repeated safely.
        return closure::run;
    }
}
