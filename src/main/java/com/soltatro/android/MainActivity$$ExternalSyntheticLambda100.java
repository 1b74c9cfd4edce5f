package com.soltatro.android;

/**
 * Failure callback for the dashboard refresh. It keeps the api, the request id and the VPN
 * generation captured at request time.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda100 implements MainActivity.Failed {
    public final /* synthetic */ Api f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda100(Api api, long currentId, long vpnGeneration) {
        this.f$0 = api;
        this.f$1 = currentId;
        this.f$2 = vpnGeneration;
    }

    @Override // com.soltatro.android.MainActivity.Failed
    public final void run(MainActivity mainActivity, Exception e) {
        MainActivity._lambda$refreshHomeDashboard$35(this.f$0, this.f$1, this.f$2, mainActivity, e);
    }
}
