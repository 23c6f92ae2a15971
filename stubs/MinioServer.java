/*
 * Stand-in for a MinIO server, for this project's tests and example only: an in-memory S3 interface
 * answering just the requests that minio 6.0.13 sends for MinioTemplate's calls. It keeps buckets,
 * objects with their Content-Type, and bucket policies; an unsigned GET of an object is served only
 * when the bucket's policy allows s3:GetObject on it. Signatures are not checked.
 * Run with: java stubs/MinioServer.java [port]   (default 9000, listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinioServer {
    private static final String XMLNS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

    record StoredObject(byte[] data, String contentType, String etag, Instant modified) {
    }

    record Upload(String contentType, Map<Integer, byte[]> parts) {
    }

    private static final Map<String, Map<String, StoredObject>> BUCKETS = new ConcurrentHashMap<>();
    private static final Map<String, String> POLICIES = new ConcurrentHashMap<>();
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MinIO stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        System.out.println(method + " " + ex.getRequestURI() + " Host: " + ex.getRequestHeaders().getFirst("Host"));
        String[] path = ex.getRequestURI().getPath().substring(1).split("/", 2);
        String bucket = path[0];
        String key = path.length > 1 ? path[1] : "";
        Map<String, String> query = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, StoredObject> objects = BUCKETS.get(bucket);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");

        // Creating a bucket that already exists answers 200 here, whereas MinIO refuses it with a
        // 409 BucketAlreadyOwnedByYou error.
        if (key.isEmpty() && method.equals("PUT") && !query.containsKey("policy")) {
            BUCKETS.putIfAbsent(bucket, new ConcurrentHashMap<>());
            send(ex, 200, null, null);
        } else if (objects == null) {
            error(ex, 404, "NoSuchBucket");
        } else if (key.isEmpty() && method.equals("HEAD")) {
            send(ex, 200, null, null);
        } else if (query.containsKey("location")) {
            xml(ex, "<LocationConstraint" + XMLNS + "></LocationConstraint>");
        } else if (query.containsKey("policy") && method.equals("PUT")) {
            POLICIES.put(bucket, new String(body(ex), StandardCharsets.UTF_8));
            send(ex, 204, null, null);
        } else if (query.containsKey("policy")) {
            if (POLICIES.containsKey(bucket)) {
                send(ex, 200, "application/json", POLICIES.get(bucket).getBytes(StandardCharsets.UTF_8));
            } else {
                error(ex, 404, "NoSuchBucketPolicy");
            }
        } else if (key.isEmpty() && method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<ListBucketResult" + XMLNS + "><Name>" + bucket + "</Name>");
            // Lists every object with IsTruncated false and ignores the prefix, delimiter and
            // max-keys parameters, whereas MinIO filters by prefix and returns at most 1000 keys
            // per page.
            new TreeMap<>(objects).forEach((name, o) -> xml.append("<Contents><Key>").append(escape(name))
                    .append("</Key><LastModified>").append(o.modified()).append("</LastModified><ETag>")
                    .append(escape(o.etag())).append("</ETag><Size>").append(o.data().length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>"));
            xml(ex, xml + "<IsTruncated>false</IsTruncated></ListBucketResult>");
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString();
            UPLOADS.put(uploadId, new Upload(contentType, new ConcurrentHashMap<>()));
            xml(ex, "<InitiateMultipartUploadResult" + XMLNS + "><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT") && query.containsKey("partNumber")) {
            byte[] data = body(ex);
            // An unknown uploadId throws here and the client gets no S3 error, whereas MinIO
            // answers 404 NoSuchUpload.
            UPLOADS.get(query.get("uploadId")).parts().put(Integer.valueOf(query.get("partNumber")), data);
            ex.getResponseHeaders().set("ETag", etag(data));
            send(ex, 200, null, null);
        } else if (method.equals("POST") && query.containsKey("uploadId")) {
            Upload upload = UPLOADS.remove(query.get("uploadId"));
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] part : new TreeMap<>(upload.parts()).values()) {
                whole.write(part);
            }
            // The part list in the request body is neither read nor checked, and the ETag is the
            // MD5 of the whole object. MinIO checks the listed parts and gives a multipart ETag
            // ending in a dash and the part count.
            StoredObject stored = store(objects, key, whole.toByteArray(), upload.contentType());
            xml(ex, "<CompleteMultipartUploadResult" + XMLNS + "><Key>" + escape(key) + "</Key><ETag>"
                    + escape(stored.etag()) + "</ETag></CompleteMultipartUploadResult>");
        } else if (method.equals("PUT")) {
            ex.getResponseHeaders().set("ETag", store(objects, key, body(ex), contentType).etag());
            send(ex, 200, null, null);
        } else if (method.equals("GET") && objects.containsKey(key)) {
            StoredObject stored = objects.get(key);
            boolean signed = ex.getRequestHeaders().containsKey("Authorization") || query.containsKey("X-Amz-Signature");
            // Deny statements, principals and conditions are ignored, whereas MinIO's policy
            // evaluation honours them.
            if (!signed && !allowsGet(POLICIES.get(bucket), bucket + "/" + key)) {
                error(ex, 403, "AccessDenied");
                return;
            }
            if (query.containsKey("response-content-disposition")) {
                ex.getResponseHeaders().set("Content-Disposition", query.get("response-content-disposition"));
            }
            send(ex, 200, stored.contentType(), stored.data());
        } else {
            // Everything else, such as DELETE or HEAD of an object, gets 501, whereas MinIO
            // supports these requests.
            error(ex, method.equals("GET") ? 404 : 501, method.equals("GET") ? "NoSuchKey" : "NotImplemented");
        }
    }

    /**
     * True when an Allow statement of the policy grants s3:GetObject on a resource matching the object.
     */
    private static boolean allowsGet(String policy, String object) {
        Matcher statement = Pattern.compile("\\{[^{}]*}").matcher(policy == null ? "" : policy);
        while (statement.find()) {
            String s = statement.group();
            if (s.matches("(?s).*\"Effect\"\\s*:\\s*\"Allow\".*") && s.contains("\"s3:GetObject\"")) {
                Matcher resource = Pattern.compile("\"arn:aws:s3:::([^\"]+)\"").matcher(s);
                while (resource.find()) {
                    if (object.matches(("\\Q" + resource.group(1) + "\\E").replace("*", "\\E.*\\Q"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static StoredObject store(Map<String, StoredObject> objects, String key, byte[] data, String type)
            throws Exception {
        StoredObject stored = new StoredObject(data, type == null ? "application/octet-stream" : type, etag(data),
                Instant.now());
        objects.put(key, stored);
        return stored;
    }

    /**
     * The request body; an aws-chunked body ("hex-size;chunk-signature=...\r\n", data, "\r\n",
     * repeated, ending with a 0-size chunk) is decoded.
     */
    private static byte[] body(HttpExchange ex) throws IOException {
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        if (!ex.getRequestHeaders().containsKey("x-amz-decoded-content-length")) {
            return in.readAllBytes();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            StringBuilder header = new StringBuilder();
            for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
                header.append((char) c);
            }
            byte[] chunk = new byte[Integer.parseInt(header.toString().split(";")[0].trim(), 16)];
            if (chunk.length == 0) {
                return out.toByteArray();
            }
            in.readFully(chunk);
            out.write(chunk);
            in.readFully(new byte[2]);
        }
    }

    private static String etag(byte[] data) throws Exception {
        return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message><Resource>"
                + escape(ex.getRequestURI().getPath()) + "</Resource><RequestId>0</RequestId></Error>");
    }

    private static void xml(HttpExchange ex, String xml) throws IOException {
        xml(ex, 200, xml);
    }

    private static void xml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
    }
}
