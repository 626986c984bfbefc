/*
 * Serves the crawler endpoint gRPC calls in memory for tests. Queue calls go to a
 * CrawlerQueueServiceTestStub, and data, dedupe metadata and statuses go to a KeyValueStorageMock;
 * both are built in the constructor and exposed as public fields, so a test can seed or inspect
 * them. Unary handlers finish through callGrpcMethod with one response followed by completion. A
 * poll hands out a message without removing it, and only an ack with that message's id removes it.
 * pushUMData reads and then overwrites dedupe metadata before it decides whether to store the
 * artefact data, while the streaming upload writes every chunk through a writer opened on the
 * first chunk.
 */
package com.torrotro.agatha.service.grpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;
import com.torrotro.agatha.service.keyvaluestorage.KeyValueStorageMock;
import com.torrotro.agatha.service.keyvaluestorage.KeyValueStorageService;
import com.torrotro.agatha.shared.grpc.services.ingest.AckCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.AckCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerQueueMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.DedupeMetadata;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushProbeUMStatusRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushProbeUMStatusResponse;
import com.torrotro.agatha.utils.StreamUtils;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlerApiServiceTestStub extends CrawlerEndpointServiceGrpc.CrawlerEndpointServiceImplBase {
    private static final Logger logger = LoggerFactory.getLogger(CrawlerApiServiceTestStub.class);
    public final CrawlerQueueServiceTestStub queueService;
    public final KeyValueStorageService keyValueStorage;
    /**
     * Every polled message reports this tenant, whatever the request carried.
     */
    public final static String TENANT_ID = "testTenant";
    public final static String PLUGIN_ID = "testPlugin";
    /**
     * This is not the constructor's mapper but a fresh ObjectMapper with ProtobufModule, used only
     * to turn the credentials JSON into a CrawlerCredentialsPackage protobuf message.
     */
    private final ObjectMapper mapper;

    /**
     * JSON of a credentials package that a test may set. While it is null, polled responses carry
     * no credentials package. It is parsed again on every poll that finds a message.
     */
    public String credentials;

    /**
     * The given mapper goes to the queue stub, which parses and writes message JSON with it, and
     * to the storage mock.
     */
    public CrawlerApiServiceTestStub(ObjectMapper mapper) {
        this.queueService = new CrawlerQueueServiceTestStub(mapper);
        this.keyValueStorage = new KeyValueStorageMock(mapper);
        this.mapper = new ObjectMapper();
        this.mapper.registerModule(new ProtobufModule());
    }

    @Override
    public void pollUMMessage(PollCrawlerUMMessageRequest request,
                              StreamObserver<PollCrawlerUMMessageResponse> responseObserver) {
        try {
            PollCrawlerUMMessageResponse.Builder responseBuilder = PollCrawlerUMMessageResponse.newBuilder();

            // pullMessage leaves the message on the queue, so a second poll before an ack can
            // return it again. It gives null for an unknown plugin, an unknown queue or an empty
            // queue.
            CrawlerQueueMessage queueMessage = queueService.pullMessage(request.getPluginId(), request.getQueue());
            // With no message, or an empty JSON body, the builder keeps its default fields and
            // that empty response is still sent so the call completes.
            if (queueMessage != null && queueMessage.getJson() != null && !queueMessage.getJson().isEmpty()) {
                responseBuilder
                        .setTenantId(TENANT_ID)
                        .setMessage(queueMessage)
                        .setMessageId(queueMessage.getId());

                if (credentials != null) {
                    // A malformed credentials string throws here, and the caller gets onError
                    // instead of a response.
                    responseBuilder.setCredentialsPackage(mapper.readValue(credentials, CrawlerCredentialsPackage.class));
                }
            }
            callGrpcMethod(responseObserver, responseBuilder.build());
        } catch (IOException e) {
            responseObserver.onError(e);
        }
    }

    @Override
    public void pushUMMessage(PushCrawlerUMMessageRequest request,
                              StreamObserver<PushCrawlerUMMessageResponse> responseObserver) {
        try {
            // The message body is JSON parsed into a CrawlerMessage. Unparseable JSON ends the
            // call with onError and nothing is queued.
            queueService.publishMessage(request.getPluginId(), request.getQueue(), request.getMessage());
            callGrpcMethod(responseObserver, PushCrawlerUMMessageResponse.newBuilder().build());
        } catch (IOException e) {
            responseObserver.onError(e);
        }
    }

    @Override
    public void ackUMMessage(AckCrawlerUMMessageRequest request,
                             StreamObserver<AckCrawlerUMMessageResponse> responseObserver) {
        // An id that is not on that plugin's queue, including one already acked, makes ackMessage
        // throw a RuntimeException. It is not caught here, so neither onNext nor onCompleted is
        // called.
        queueService.ackMessage(request.getPluginId(), request.getQueue(), request.getMessageId());
        callGrpcMethod(responseObserver, AckCrawlerUMMessageResponse.newBuilder().build());
    }

    /**
     * Decides whether the pushed artefact version has been seen before and records the new
     * metadata. pushUMData reads getIsKnown from the returned builder.
     */
    public PushCrawlerUMDataResponse.Builder updateDedupeMetadataAndStatus(PushCrawlerUMDataRequest request) {
        // The key is built from tenant, data source type, plugin, data source and artefact id, the
        // same parts pushUMData uses for the data key.
        String dedupeMetadataKey = this.keyValueStorage.makeDedupeMetadataKey(
                request.getTenantId(), request.getDataSourceType(), request.getPluginId(), request.getDataSourceId(),
                request.getArtefact().getDedupeMetadata().getArtefactId());

        Optional<DedupeMetadata> dedupeMetadata = this.keyValueStorage
                .getAs(dedupeMetadataKey, DedupeMetadata::newBuilder)
                .map(DedupeMetadata.Builder::build);

        PushCrawlerUMDataResponse.Builder responseBuilder = PushCrawlerUMDataResponse.newBuilder();
        // The artefact is known only when metadata is stored and its version equals the artefact's
        // version. For example, stored "v1" and pushed "v1" give true, while pushed "v2", or
        // nothing stored, gives false.
        if (dedupeMetadata.isPresent() && dedupeMetadata.get().getVersion().equals(request.getArtefact().getVersion())) {
            responseBuilder.setIsKnown(true);
        } else {
            responseBuilder.setIsKnown(false);
        }

        // The read above must come first, because this write replaces the stored metadata with the
        // request's, and a later push is then compared against what this request carried.
        this.keyValueStorage.put(dedupeMetadataKey, request.getArtefact().getDedupeMetadata());

        if (request.getCrawlerStatus()!=null) {
            // The status key leaves out data source type and artefact id, so one status is kept
            // per tenant, plugin and data source and each push replaces it.
            this.keyValueStorage.put(this.keyValueStorage.makeDataSourceStatusKey(
                    request.getTenantId(), request.getPluginId(), request.getDataSourceId()),
                    request.getCrawlerStatus());
        }
        return responseBuilder;
    }


    @Override
    public void pushUMData(PushCrawlerUMDataRequest request, StreamObserver<PushCrawlerUMDataResponse> responseObserver) {
        PushCrawlerUMDataResponse.Builder responseBuilder = updateDedupeMetadataAndStatus(request);

        // Data is stored only for an unseen version; a known artefact keeps whatever data is
        // already stored under its key.
        if (!responseBuilder.getIsKnown()) {
            String requestData = request.getArtefact().getData();
            String key = this.keyValueStorage.makeDataKey(request.getTenantId(), request.getDataSourceType(),
                    request.getPluginId(), request.getDataSourceId(),
                    request.getArtefact().getDedupeMetadata().getArtefactId());
            this.keyValueStorage.put(key, requestData);
        }
        callGrpcMethod(responseObserver, responseBuilder.build());
    }

    @Override
    public StreamObserver<PushCrawlerUMDataRequest> pushUMDataStream(StreamObserver<PushCrawlerUMDataResponse> responseObserver) {
        // Each stream gets its own observer, so chunk state is not shared between streams.
        return new DataStreamObserver(responseObserver);
    }

    @Override
    public void pushProbeUMStatus(PushProbeUMStatusRequest request,
                                  StreamObserver<PushProbeUMStatusResponse> responseObserver) {
        // The probe id is part of the key, so results of different probes on one data source are
        // kept apart, while a repeat of the same probe overwrites the earlier result.
        this.keyValueStorage.put(this.keyValueStorage.makeDataSourceProbeResultKey(
                request.getTenantId(), request.getPluginId(), request.getDataSourceId(), request.getProbeId()),
                request.getProbeStatus()
        );
        callGrpcMethod(responseObserver, PushProbeUMStatusResponse.newBuilder().build());
    }

    @Override
    public void getArtefactDedupeUMMetadata(ArtefactDedupeUMMetadataRequest request,
                                            StreamObserver<ArtefactDedupeUMMetadataResponse> responseObserver) {
        // The request is not read, and an empty response is returned for every call.
        responseObserver.onNext(ArtefactDedupeUMMetadataResponse.newBuilder().build());
        responseObserver.onCompleted();
    }

    /**
     * Completes a unary call with exactly one response followed by completion; the response must
     * come before onCompleted.
     */
    private <T> void callGrpcMethod(StreamObserver<T> streamObserver, T response) {
        streamObserver.onNext(response);
        streamObserver.onCompleted();
    }

    /**
     * Collects a chunked artefact upload. The first chunk fixes the storage key and opens a
     * writer, every chunk's bytes are appended, and the end of the stream closes the writer and
     * sends one response. Unlike pushUMData, no dedupe check is made.
     */
    private class DataStreamObserver implements StreamObserver<PushCrawlerUMDataRequest> {
        WritableByteChannel writer;
        /**
         * First chunk of the stream. Only its metadata decides the key; later chunks contribute
         * only their data bytes.
         */
        PushCrawlerUMDataRequest msgMeta;
        /**
         * Data key derived from the first chunk, kept for log messages.
         */
        String fileId;
        StreamObserver<PushCrawlerUMDataResponse> responseObserver;

        private DataStreamObserver(StreamObserver<PushCrawlerUMDataResponse> responseObserver) {
            this.responseObserver = responseObserver;
        }

        @Override
        public void onNext(PushCrawlerUMDataRequest data) {
            callWithLimit(
                    () -> {
                        try {
                            // This is true on the first chunk. It is also true when an earlier
                            // setup failed before the writer was assigned, and then setup is
                            // retried with this chunk.
                            if (msgMeta == null || writer == null) {
                                msgMeta = data;
                                fileId = keyValueStorage.makeDataKey(data.getTenantId(),
                                        data.getDataSourceType(),
                                        data.getPluginId(),
                                        data.getDataSourceId(),
                                        data.getArtefact().getDedupeMetadata().getArtefactId());
                                // If storage gives no writer, a RuntimeException is raised and the
                                // catch below turns it into onError, leaving msgMeta set and
                                // writer null.
                                writer = keyValueStorage.getWriter(fileId)
                                        .orElseThrow(() -> new RuntimeException(String.format("Cannot get writer to save stream! %s", data)));
                            }
                            // Bytes go to the writer chunk by chunk, in the order the chunks
                            // arrive.
                            StreamUtils.writeFully(writer, data.getArtefact().getDataBytes());
                        } catch (IOException e) {
                            logger.error("Error writing chunk of data to output stream [{}]! {}", fileId, data);
                            responseObserver.onError(e);
                        } catch (Exception e) {
                            responseObserver.onError(e);
                        }
                    }
            );
        }

        @Override
        public void onError(Throwable t) {
            logger.error("Error while getting crawler data as stream: {}", t);
            // The writer is closed only if the first chunk opened one, and then the client's error
            // is passed back on the response observer.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error("Error closing KV storage writer stream: {}", e);
                }
            }
            responseObserver.onError(t);
        }

        @Override
        public void onCompleted() {
            // A writer exists only after a successful first chunk. When msgMeta is set but writer
            // is null, setup failed and onError was already sent, so neither branch answers again.
            if (writer != null) {
                logger.debug("Completed writing stream of input to KV storage: {}", fileId);
                try {
                    writer.close();
                    // The response goes out only after close succeeds; a failed close sends
                    // onError instead.
                    responseObserver.onNext(PushCrawlerUMDataResponse.newBuilder().build());
                    responseObserver.onCompleted();
                } catch (IOException e) {
                    logger.error("Error closing KV storage writer stream: {}", e);
                    responseObserver.onError(e);
                }
            } else if (msgMeta == null) {
                // A stream without any chunk stores nothing, but the client still gets its answer.
                callGrpcMethod(responseObserver, PushCrawlerUMDataResponse.newBuilder().build());
            }
        }

        /**
         * Runs the task on the calling thread with no limit applied, so onNext writes each chunk
         * before it returns.
         */
        private void callWithLimit(Runnable runnable) {
            runnable.run();
        }
    }
}
