// Stand-in for the SDK vendor's licence server (FinoLicenseServiceImpl's check, POST /api/v1/fdc/sdk/auth/validity),
// which no registry serves. It knows no app key, so it refuses every check as the licence server refuses an
// unknown key: 403 with an error and no "data", which the client reads as "not licensed".
package stubserver;

import stubserver.StubServer.Reply;

public class LicenceApi {

    static void register(StubServer server) {
        server.open("POST", "/api/v1/fdc/sdk/auth/validity", call -> {
            String appKey = PlatformApi.str(call.json(), "app_key");
            return Reply.error(403, "FDC_SDK_KEY_INVALID", appKey == null ? "缺少 app_key" : "appkey校验失败");
        });
    }
}
