/*
 * Gives out OkHttp builders that share one certificate pinner, holding two SHA-256 pins for the
 * same host, and use 8-second connect and 20-second read timeouts. Connections to that host
 * succeed only when the chain contains a certificate that matches either pin.
 */
package com.brasatec.shequ;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

/**
 * OkHttp客户端工厂：固定证书锁定、统一超时预设
 */
abstract public class HttpClientFactory {

    /** 域名证书锁定 */
    public static final CertificatePinner certificatePinner =
            new CertificatePinner.Builder()
                    // 当前叶证书
                    .add("community.example", "sha256/LoMHBotttiDko50Gi13uXW71eIy7LAttI+rYT8wXF4w=")
                    // 备用证书
                    .add("community.example", "sha256/fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88=")
                    .build();

    /** 创建配置好的OkHttpClient构建器 */
    public static OkHttpClient.Builder createClientBuilder() {
        // Each call returns a new builder, so callers can add settings without affecting each
        // other, while the pinner instance is shared.
        return new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);
    }
}
