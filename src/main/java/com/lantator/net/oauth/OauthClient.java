package com.lantator.net.oauth;

import javax.crypto.spec.SecretKeySpec;

/**
 * The user side of an OAuth signature: token, secret and the cached signing key (see OAuthKeys).
 */
public interface OauthClient {

    String getOAUTHToken();

    String getOAUTHSecret();

    SecretKeySpec getSecretKeySpec();

    void setSecretKeySpec(SecretKeySpec secretKeySpec);
}
