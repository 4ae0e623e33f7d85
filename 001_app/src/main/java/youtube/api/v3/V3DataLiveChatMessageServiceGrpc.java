/*
 * Describes the client and server bindings for one remote service whose only method, StreamList,
 * takes a LiveChatMessageListRequest and streams back LiveChatMessageListResponse messages. The
 * method and service descriptors are built lazily, once per class, with double-checked locking,
 * and all stubs and the server binding share them. Clients pick an async, blocking, blocking V2 or
 * future stub, each made from a Channel through a StubFactory; servers implement AsyncService or
 * extend the ImplBase class and register through bindService, which routes incoming calls to the
 * implementation by a numeric method ID. Descriptor suppliers link the service back to its
 * protobuf schema.
 */
package youtube.api.v3;

@io.grpc.stub.annotations.GrpcGenerated
public final class V3DataLiveChatMessageServiceGrpc {

  private V3DataLiveChatMessageServiceGrpc() {}

  /**
   * Prefix of each full method name, so StreamList is addressed as SERVICE_NAME + "/StreamList";
   * the service descriptor is built under this name too.
   */
  public static final java.lang.String SERVICE_NAME = "youtube.api.v3.V3DataLiveChatMessageService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<youtube.api.v3.StreamList.LiveChatMessageListRequest,
      youtube.api.v3.StreamList.LiveChatMessageListResponse> getStreamListMethod;

  /**
   * Lazily builds one shared descriptor for the server-streaming StreamList call; its marshallers
   * encode and parse messages using the protobuf default instances as prototypes.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "StreamList",
      requestType = youtube.api.v3.StreamList.LiveChatMessageListRequest.class,
      responseType = youtube.api.v3.StreamList.LiveChatMessageListResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<youtube.api.v3.StreamList.LiveChatMessageListRequest,
      youtube.api.v3.StreamList.LiveChatMessageListResponse> getStreamListMethod() {
    io.grpc.MethodDescriptor<youtube.api.v3.StreamList.LiveChatMessageListRequest, youtube.api.v3.StreamList.LiveChatMessageListResponse> getStreamListMethod;
    // First check without locking; the field is volatile, so a descriptor seen here is already
    // fully built.
    if ((getStreamListMethod = V3DataLiveChatMessageServiceGrpc.getStreamListMethod) == null) {
      synchronized (V3DataLiveChatMessageServiceGrpc.class) {
        // Checked again under the class lock so two threads racing past the first check build only
        // one descriptor.
        if ((getStreamListMethod = V3DataLiveChatMessageServiceGrpc.getStreamListMethod) == null) {
          V3DataLiveChatMessageServiceGrpc.getStreamListMethod = getStreamListMethod =
              io.grpc.MethodDescriptor.<youtube.api.v3.StreamList.LiveChatMessageListRequest, youtube.api.v3.StreamList.LiveChatMessageListResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "StreamList"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  youtube.api.v3.StreamList.LiveChatMessageListRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  youtube.api.v3.StreamList.LiveChatMessageListResponse.getDefaultInstance()))
              .setSchemaDescriptor(new V3DataLiveChatMessageServiceMethodDescriptorSupplier("StreamList"))
              .build();
        }
      }
    }
    // Returns the local copy rather than reading the volatile field again.
    return getStreamListMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static V3DataLiveChatMessageServiceStub newStub(io.grpc.Channel channel) {
    // Each stub kind is built through a StubFactory so the shared library code can create the
    // right concrete subclass for the channel.
    io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceStub>() {
        @java.lang.Override
        public V3DataLiveChatMessageServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new V3DataLiveChatMessageServiceStub(channel, callOptions);
        }
      };
    return V3DataLiveChatMessageServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static V3DataLiveChatMessageServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // The V2 blocking stub returns a BlockingClientCall for streamed results instead of the plain
    // Iterator given by the older blocking stub.
    io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceBlockingV2Stub>() {
        @java.lang.Override
        public V3DataLiveChatMessageServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new V3DataLiveChatMessageServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return V3DataLiveChatMessageServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static V3DataLiveChatMessageServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceBlockingStub>() {
        @java.lang.Override
        public V3DataLiveChatMessageServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new V3DataLiveChatMessageServiceBlockingStub(channel, callOptions);
        }
      };
    return V3DataLiveChatMessageServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static V3DataLiveChatMessageServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Future stubs carry only unary calls, and StreamList streams its responses, so this stub ends
    // up with no call methods.
    io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<V3DataLiveChatMessageServiceFutureStub>() {
        @java.lang.Override
        public V3DataLiveChatMessageServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new V3DataLiveChatMessageServiceFutureStub(channel, callOptions);
        }
      };
    return V3DataLiveChatMessageServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract; the default streamList answers with an UNIMPLEMENTED status, so an
   * implementation overrides it to serve the call.
   */
  public interface AsyncService {

    default void streamList(youtube.api.v3.StreamList.LiveChatMessageListRequest request,
        io.grpc.stub.StreamObserver<youtube.api.v3.StreamList.LiveChatMessageListResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getStreamListMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service V3DataLiveChatMessageService.
   */
  public static abstract class V3DataLiveChatMessageServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so subclasses cannot change how the service is registered; it always goes through the
     * static bindService.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return V3DataLiveChatMessageServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service V3DataLiveChatMessageService.
   */
  public static final class V3DataLiveChatMessageServiceStub
      extends io.grpc.stub.AbstractAsyncStub<V3DataLiveChatMessageServiceStub> {
    /**
     * Private: instances come from newStub, or from build when a stub is copied with new call
     * options.
     */
    private V3DataLiveChatMessageServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected V3DataLiveChatMessageServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // The library calls this whenever a stub is derived with changed options, so derived stubs
      // keep this concrete type.
      return new V3DataLiveChatMessageServiceStub(channel, callOptions);
    }

    public void streamList(youtube.api.v3.StreamList.LiveChatMessageListRequest request,
        io.grpc.stub.StreamObserver<youtube.api.v3.StreamList.LiveChatMessageListResponse> responseObserver) {
      // Starts a new call on the channel with this stub's options and hands each response to the
      // observer as it arrives; the method returns without waiting for the stream.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getStreamListMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service V3DataLiveChatMessageService.
   */
  public static final class V3DataLiveChatMessageServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<V3DataLiveChatMessageServiceBlockingV2Stub> {
    private V3DataLiveChatMessageServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected V3DataLiveChatMessageServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new V3DataLiveChatMessageServiceBlockingV2Stub(channel, callOptions);
    }

    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<?, youtube.api.v3.StreamList.LiveChatMessageListResponse>
        streamList(youtube.api.v3.StreamList.LiveChatMessageListRequest request) {
      return io.grpc.stub.ClientCalls.blockingV2ServerStreamingCall(
          getChannel(), getStreamListMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service V3DataLiveChatMessageService.
   */
  public static final class V3DataLiveChatMessageServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<V3DataLiveChatMessageServiceBlockingStub> {
    private V3DataLiveChatMessageServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected V3DataLiveChatMessageServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new V3DataLiveChatMessageServiceBlockingStub(channel, callOptions);
    }

    public java.util.Iterator<youtube.api.v3.StreamList.LiveChatMessageListResponse> streamList(
        youtube.api.v3.StreamList.LiveChatMessageListRequest request) {
      // The returned iterator blocks on each step until the server sends the next message and ends
      // when the stream closes.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getStreamListMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service V3DataLiveChatMessageService.
   */
  public static final class V3DataLiveChatMessageServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<V3DataLiveChatMessageServiceFutureStub> {
    private V3DataLiveChatMessageServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected V3DataLiveChatMessageServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new V3DataLiveChatMessageServiceFutureStub(channel, callOptions);
    }
  }

  /**
   * Index that MethodHandlers switches on; it must match the case label in both invoke methods.
   */
  private static final int METHODID_STREAM_LIST = 0;

  /**
   * Implements every call-shape interface so one class can serve any method kind; only the
   * request-taking invoke is reached here, because StreamList is server streaming.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService pairs this ID only with StreamList's request
      // and response types.
      switch (methodId) {
        case METHODID_STREAM_LIST:
          serviceImpl.streamList((youtube.api.v3.StreamList.LiveChatMessageListRequest) request,
              (io.grpc.stub.StreamObserver<youtube.api.v3.StreamList.LiveChatMessageListResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No method of this service streams client messages, so reaching this switch means an ID was
      // wired to the wrong handler.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Registers StreamList with a server-streaming handler bound to the given implementation; the
   * method descriptor added here is the same shared one listed in getServiceDescriptor.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getStreamListMethod(),
          io.grpc.stub.ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              youtube.api.v3.StreamList.LiveChatMessageListRequest,
              youtube.api.v3.StreamList.LiveChatMessageListResponse>(
                service, METHODID_STREAM_LIST)))
        .build();
  }

  /**
   * Supplies protobuf schema descriptors taken from the StreamList proto file, so the service's
   * schema can be read back at runtime.
   */
  private static abstract class V3DataLiveChatMessageServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    V3DataLiveChatMessageServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return youtube.api.v3.StreamList.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looked up by simple name within the file descriptor; a name absent from the file gives
      // null.
      return getFileDescriptor().findServiceByName("V3DataLiveChatMessageService");
    }
  }

  private static final class V3DataLiveChatMessageServiceFileDescriptorSupplier
      extends V3DataLiveChatMessageServiceBaseDescriptorSupplier {
    V3DataLiveChatMessageServiceFileDescriptorSupplier() {}
  }

  /**
   * Adds the per-method lookup; one instance is attached to the StreamList method descriptor.
   */
  private static final class V3DataLiveChatMessageServiceMethodDescriptorSupplier
      extends V3DataLiveChatMessageServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
  
    private final java.lang.String methodName;

    V3DataLiveChatMessageServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolved by name on each call; the supplier stores only the name string.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Same double-checked lazy build as getStreamListMethod: read the volatile field once, then
   * recheck under the class lock before building.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (V3DataLiveChatMessageServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Calls getStreamListMethod while holding the class lock; that method locks the same
          // class, which works because Java monitors are reentrant.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new V3DataLiveChatMessageServiceFileDescriptorSupplier())
              .addMethod(getStreamListMethod())
              .build();
        }
      }
    }
    return result;
  }
}
