package es.zaltaren.sdk.communication;

/** The SDK's HTTP client, as handed out by CommunicationManager.getHttpRequestExecutor. */
public interface HttpRequestExecutor {
}
