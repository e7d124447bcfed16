package com.prinono.dentalstation;

import com.prinono.dentalstation.frame.fileconfig.FileConfig;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * One station for every test class: the server's own context on a real port, against an in-process Mongo
 * (mongo-java-server), S3Proxy in a child process and the cloud stand-in, which listens on a loopback address of
 * its own that the cloud's host names resolve to in this JVM.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "config.server-finder.port=0")
@AutoConfigureMockMvc
public abstract class StationTest {

    static final String BASEDIR = System.getProperty("basedir");

    static final String CLOUD_IP = "127.0." + ThreadLocalRandom.current().nextInt(1, 255) + "." + ThreadLocalRandom.current().nextInt(2, 255);

    // The JVM reads jdk.net.hosts.file once, when it first resolves or binds (freePort below): set it before.
    static {
        try {
            String hostname = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            List<String> cloudNames = Files.readAllLines(new File(BASEDIR, "../stubs/hosts").toPath());
            StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n127.0.0.1 " + hostname + "\n");
            for (String line : cloudNames) {
                if (!line.startsWith("#") && !line.endsWith(" localhost")) {
                    hosts.append(CLOUD_IP).append(' ').append(line.split(" ")[1]).append('\n');
                }
            }
            File hostsFile = new File(BASEDIR, "target/test-hosts");
            Files.writeString(hostsFile.toPath(), hosts);
            System.setProperty("jdk.net.hosts.file", hostsFile.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final int MONGO_PORT = freePort();

    static final int S3_PORT = freePort();

    static {
        try {
            new MongoServer(new MemoryBackend()).bind("127.0.0.1", MONGO_PORT);

            File s3Dir = Files.createTempDirectory("s3").toFile();
            new File(s3Dir, "dental-station").mkdirs();
            File s3Properties = new File(s3Dir, "s3proxy.properties");
            Files.writeString(s3Properties.toPath(), "s3proxy.endpoint=http://127.0.0.1:" + S3_PORT + "\ns3proxy.authorization=none\n"
                    + "jclouds.provider=filesystem\njclouds.filesystem.basedir=" + s3Dir.getAbsolutePath() + "\n");
            Process s3 = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", new File(BASEDIR, "target/s3proxy.jar").getAbsolutePath(),
                    "--properties", s3Properties.getAbsolutePath()).redirectErrorStream(true).redirectOutput(new File(s3Dir, "log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(s3::destroy));

            System.setProperty("cloud.bind", CLOUD_IP);
            System.setProperty("s3.endpoint", "http://127.0.0.1:" + S3_PORT);
            standin.cloud.CloudStandIn.main(new String[]{"80", "0"});

            FileConfig.read();
            waitForPort(S3_PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void endpoints(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.port", () -> MONGO_PORT);
        registry.add("mongo-plus.data.mongodb.port", () -> MONGO_PORT);
        registry.add("minio.endpoint", () -> "http://127.0.0.1:" + S3_PORT);
        registry.add("minio.port", () -> S3_PORT);
    }

    @Autowired
    protected MockMvc mvc;

    /** Logs the seeded administrator in and returns the token. */
    protected String adminToken() throws Exception {
        String body = mvc.perform(post("/login/token").contentType(MediaType.APPLICATION_JSON)
                .content("{\"jobNumber\":\"001\",\"password\":\"admin\"}")).andReturn().getResponse().getContentAsString();
        return com.alibaba.fastjson.JSON.parseObject(body).getString("data");
    }

    protected MockHttpServletRequestBuilder getAs(String token, String url, Object... vars) {
        return get(url, vars).header("token", token);
    }

    protected MockHttpServletRequestBuilder postAs(String token, String url, String json) {
        return post(url).header("token", token).contentType(MediaType.APPLICATION_JSON).content(json);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }
}
