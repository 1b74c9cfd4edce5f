package com.soltatro.android;

/**
 * Failure callback for the dashboard refresh. It keeps the api, the request id and the VPN
 * generation captured at request time.
 */
public final class DashboardRefreshFailure implements MainActivity.Failed {
    public final Api api;
    public final long requestId;
    public final long vpnGeneration;

    public DashboardRefreshFailure(Api api, long requestId, long vpnGeneration) {
        this.api = api;
        this.requestId = requestId;
        this.vpnGeneration = vpnGeneration;
    }

    @Override
    public final void run(MainActivity mainActivity, Exception e) {
        MainActivity.dashboardRefreshFailed(this.api, this.requestId, this.vpnGeneration, mainActivity, e);
    }
}
