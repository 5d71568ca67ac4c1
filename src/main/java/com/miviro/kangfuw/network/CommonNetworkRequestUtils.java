/*
 * A lazily created singleton subclass of NetworkRequestUtils that also carries request info, a
 * version string with the default 1.0.0.
 */
package com.miviro.kangfuw.network;

/**
 * 公共数据请求，附带应用版本信息
 */
public class CommonNetworkRequestUtils extends NetworkRequestUtils {
    private static volatile CommonNetworkRequestUtils instance;
    public final NetworkRequestInfo networkRequestInfo = new NetworkRequestInfo();

    /**
     * This instance is separate from NetworkRequestUtils.getInstance, so each one keeps its own
     * cached Retrofit.
     */
    public static CommonNetworkRequestUtils getInstance() {
        if (instance == null) {
            synchronized (CommonNetworkRequestUtils.class) {
                if (instance == null) {
                    instance = new CommonNetworkRequestUtils();
                }
            }
        }
        return instance;
    }

    public static class NetworkRequestInfo {
        public String version = "1.0.0";
    }
}
