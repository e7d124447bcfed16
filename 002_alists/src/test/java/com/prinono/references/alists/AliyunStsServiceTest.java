/*
 * Tests AliyunStsServiceImpl against a local HTTPS STS server that knows one role. The three
 * lookup methods must return credentials carrying the requested bucket, endpoint, region and
 * lifetime, and an unknown role must give null rather than throw. The server starts once for the
 * class, and its trust store is installed as the JVM default so that the service's TLS calls to it
 * succeed.
 */
package com.prinono.references.alists;

import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.prinono.references.alists.model.AssumeRoleResponseTemp;
import com.prinono.references.alists.model.TempOssSts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.sts.StsStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AliyunStsServiceTest {

    static final String ROLE = "acs:ram::1000000000000000:role/oss-temp";
    static StsStandIn sts;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Port 0 lets the server take any free port; endpoint() then gives the address the service
        // is pointed at.
        sts = StsStandIn.start(dir, 0, List.of(ROLE));
        // These properties must be set before the first TLS connection in the JVM, since the
        // default trust manager is built once and kept.
        System.setProperty("javax.net.ssl.trustStore", sts.truststore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stop() {
        sts.stop();
    }

    /**
     * Accepts up to a minute of drift below the requested lifetime: for 900 seconds, anything from
     * 841 to 900 seconds left passes.
     */
    static void assertExpiresIn(String expiration, long seconds) {
        long left = Duration.between(Instant.now(), Instant.parse(expiration)).getSeconds();
        assertTrue(left > seconds - 60 && left <= seconds, expiration);
    }

    @Test
    void temporaryCredentialsForTheRoleAndDurationAsked() {
        AliyunStsService service = new AliyunStsServiceImpl(sts.endpoint(), "id", "secret", ROLE);

        TempOssSts temp = service.ossTempSts("lab", 900L, "bucket-a", "oss-cn-shanghai.aliyuncs.com", "cn-shanghai");
        assertNotNull(temp.getAccessKeyId());
        assertNotNull(temp.getAccessKeySecret());
        assertNotNull(temp.getSecurityToken());
        assertExpiresIn(temp.getExpiration(), 900);
        assertEquals("bucket-a", temp.getBucket());
        assertEquals("oss-cn-shanghai.aliyuncs.com", temp.getEndpoint());
        assertEquals("cn-shanghai", temp.getRegionId());

        // no duration given: one hour
        AssumeRoleResponse full = service.getStsAssumeRoleResponse("lab", null, "bucket-a", "e", "cn-shanghai");
        assertExpiresIn(full.getCredentials().getExpiration(), 3600);
        // The assumed role ARN is the role followed by the session name lab.
        assertEquals(ROLE + "/lab", full.getAssumedRoleUser().getArn());

        AssumeRoleResponseTemp brief = service.getStsAssumeRoleResponseTemp("lab", 1800L, "bucket-a", "e", "cn-shanghai");
        assertNotNull(brief.getRequestId());
        assertEquals(ROLE + "/lab", brief.getAssumedRoleUser().getArn());
        assertExpiresIn(brief.getCredentials().getExpiration(), 1800);
    }

    @Test
    void unknownRoleGivesNull() {
        AliyunStsService service = new AliyunStsServiceImpl(sts.endpoint(), "id", "secret", ROLE + "-unknown");
        assertNull(service.getStsAssumeRoleResponse("lab", 900L, "bucket-a", "e", "cn-shanghai"));
        assertNull(service.getStsAssumeRoleResponseTemp("lab", 900L, "bucket-a", "e", "cn-shanghai"));
    }
}
