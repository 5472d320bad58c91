/*
 * Checks successful responses from the license verification endpoint and lets them through only if
 * they carry a valid signed token bound to the request's fingerprint. The request is sent first;
 * the check then reads the response body via a peek, re-reads the outgoing JSON body, verifies the
 * token signature with the fixed Ed25519 key, and compares its claims. Any failed check or thrown
 * error turns the response into a 403 through deny.
 */
package com.alrevel.device_rental.network;

import android.util.Base64;

import com.google.crypto.tink.subtle.Ed25519Verify;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;

public final class TokenVerifyInterceptor implements Interceptor {

    // Ed25519 public key used to verify signed license tokens.
    private static final byte[] PUBKEY = Base64.decode("46sYwqxJLDnrrQeJrRRj1Q+GtcC3qHBA5Gogq3RaAlI=", Base64.DEFAULT);
    /**
     * Five minutes of tolerance between device and server clocks, applied to both the issue-time
     * and expiry checks.
     */
    private static final long CLOCK_SKEW_MS = 300_000L;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The call always goes out first, so the check only decides what the caller sees.
        Response response = chain.proceed(request);

        String path = request.url().encodedPath();
        if (!path.endsWith("verify-license")) return response;   // only guard the activation endpoint
        if (!response.isSuccessful()) return response;           // failed responses pass through unchanged

        try {
            // 1) parse token from the response
            String bodyStr = response.peekBody(1024 * 1024).string();
            JSONObject json = new JSONObject(bodyStr);
            String token = json.getString("token").trim();

            // 2) request fingerprint, read from the outgoing JSON body
            RequestBody reqBody = request.body();
            if (reqBody == null) return deny(response, "nobody");
            Buffer buf = new Buffer();
            reqBody.writeTo(buf);
            JSONObject reqJson = new JSONObject(buf.readUtf8());
            // A missing fingerprint becomes an empty string here and is rejected only after the
            // signature check.
            String requestFp = reqJson.optString("fingerprint", "");

            // 3) split token: payloadB64.signatureB64
            String[] parts = token.split("\\.");
            // A token with no dot or with more than one dot fails here.
            if (parts.length != 2) return deny(response, "parts");
            String payloadB64 = parts[0];
            String sigB64 = parts[1];
            if (payloadB64.isEmpty()) return deny(response, "empty_payload");
            if (sigB64.isEmpty()) return deny(response, "empty_sig");

            // 4) verify signature before trusting any claim
            byte[] sig = Base64.decode(sigB64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // The signature covers the Base64 text of the payload, not its decoded bytes; a bad
            // signature throws and lands in the catch below.
            new Ed25519Verify(PUBKEY).verify(sig, payloadB64.getBytes(StandardCharsets.UTF_8));

            // 5) claims
            byte[] pl = Base64.decode(payloadB64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(pl, StandardCharsets.UTF_8));

            String tokenFp = claims.getString("fingerprint");

            if (requestFp.isEmpty()) return deny(response, "reqfp_empty");
            if (!tokenFp.equals(requestFp)) return deny(response, "fp_mismatch t=" + tokenFp + " r=" + requestFp);

            long now = System.currentTimeMillis();
            if (claims.getLong("issuedAt") > now + CLOCK_SKEW_MS) return deny(response, "issued_future");
            // Example: with expiresAt 1,000,000 ms, a clock reading of 1,299,999 still passes,
            // while 1,300,001 is denied.
            if (now > claims.getLong("expiresAt") + CLOCK_SKEW_MS) return deny(response, "expired");

            // 6) all good — pass the untouched response through
            return response;

        } catch (Throwable t) {
            // Missing JSON keys, malformed Base64 or an invalid signature all end here as a 403.
            return deny(response, "ex " + t.toString());
        }
    }

    // Replaces the response with a 403 whose body carries the rejection reason.
    private static Response deny(Response response, String reason) {
        // Keeps the original headers and request but swaps the status and body; the body has no
        // media type.
        return response.newBuilder()
                .code(403)
                .message("Forbidden")
                .body(ResponseBody.Companion.create("deny:" + reason, null))
                .build();
    }
}
