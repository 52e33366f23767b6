/*
 * Chains the organization theme fetch onto a successful session request. The session's
 * organization, read from the fetcher's ApiClient at that moment, decides which theme is
 * requested, and the theme goes to the separate handler.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.handlers.HandlerCallback;

final class SessionCallback extends HandlerCallback<Object> {
    final RemoteDataFetcher fetcher;
    final Handler handler;

    SessionCallback(RemoteDataFetcher remoteDataFetcher, Handler target, Handler handler) {
        super(target);
        this.fetcher = remoteDataFetcher;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object obj) {
        this.fetcher.fetchOrganizationTheme(this.handler, this.fetcher.apiClient.session.organization);
    }
}
