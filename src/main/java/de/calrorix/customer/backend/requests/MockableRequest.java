/*
 * Adds a record-and-replay mode to every RoboSpice Spring request that extends it. When testing is
 * switched on, setRestTemplate swaps the template's request factory for a wrapper. The wrapper
 * stores each first real response in a per-URI JSON tape file and afterwards answers from that
 * file. The static flags are shared by all instances, so they must be set before the template is
 * handed to a request. If isTesting is false, requests go straight through the real factory.
 */
package de.calrorix.customer.backend.requests;

import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

public abstract class MockableRequest<T> extends SpringAndroidSpiceRequest<T> {
    /**
     * This is only read in setRestTemplate, so changing it later does not affect requests that
     * already have their template.
     */
    private static boolean isTesting = false;
    /**
     * Names the subdirectory under the tapes directory, which keeps each test's recordings apart.
     */
    private static String testName = "";

    public static void setTestName(String tn) {
        testName = tn;
    }

    public static void setIsTesting(boolean b) {
        isTesting = b;
    }

    public MockableRequest(Class<T> clazz) {
        super(clazz);
    }

    /**
     * An inner class, so it can reach realFactory of the enclosing request, which must already be
     * set when createRequest runs.
     */
    private class MockClientHttpRequestFactory implements ClientHttpRequestFactory {
        @Override
        public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
            // The real request is always created, even when a tape exists. That keeps getBody(),
            // getHeaders() and getURI() working for whoever writes to the request.
            ClientHttpRequest realRequest = realFactory.createRequest(uri, httpMethod);
            return new MockClientHttpRequest(realRequest);
        }


        private class MockClientHttpRequest implements ClientHttpRequest {
            private ClientHttpRequest realRequest;

            private MockClientHttpRequest(ClientHttpRequest realRequest) {
                this.realRequest = realRequest;
            }

            // Records the real response to a tape file on first use, then replays it from that file
            @Override
            public ClientHttpResponse execute() throws IOException {
                // Tapes live at external storage/tapes/<testName>/.
                File dir = new File(new File(Environment.getExternalStorageDirectory(), "tapes"), testName);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                String filename = "";
                String uriString = realRequest.getURI().toString();
                for (int i=0; i < uriString.length(); i++) {
                    Character c = uriString.charAt(i);
                    if(Character.isAlphabetic(c) || Character.isLetter(c) || Character.isDigit(c)) {
                        filename += c;
                    } else {
                        filename += "_";
                    }
                }
                filename += ".tape";
                File f = new File(dir, filename);
                // The network is contacted only when no tape exists. After that, the file is
                // replayed even on this first call.
                if(!f.exists()) {
                    ClientHttpResponse response = realRequest.execute();
                    f.createNewFile();
                    OutputStream operationOutputStream = new FileOutputStream(f);
                    JsonWriter writer = new JsonWriter(new OutputStreamWriter(operationOutputStream));
                    writer.setIndent("  ");
                    writer.beginObject();

                    // Despite its name, this field stores the numeric HTTP status, for example
                    // 404, which HttpStatus.valueOf turns back into NOT_FOUND on replay.
                    writer.name("statusCodeOrdinal").value(response.getStatusCode().value());
                    writer.name("rawStatusCode").value(response.getRawStatusCode());
                    writer.name("statusText").value(response.getStatusText());
                    StringWriter bodyStringWriter = new StringWriter();
                    // The body is read through the platform default charset, and getBytes() on
                    // replay uses that charset again.
                    IOUtils.copy(response.getBody(), bodyStringWriter);
                    String bodyString = bodyStringWriter.toString();
                    writer.name("body").value(bodyString);
                    writer.name("headers");
                    writer.beginObject();
                    // Every value of a repeated header is kept in an array under its header name.
                    for(String headerName : response.getHeaders().keySet()) {
                        writer.name(headerName);
                        writer.beginArray();
                        for(String value : response.getHeaders().get(headerName)) {
                            writer.value(value);
                        }
                        writer.endArray();
                    }
                    writer.endObject();
                    writer.endObject();
                    writer.flush();
                    writer.close();
                    response.close();
                }
                // The reader skips the names and takes the values by position, so the writer's
                // field order above must stay exactly: status, raw status, text, body, headers.
                JsonReader reader = new JsonReader(new FileReader(f));
                reader.beginObject();
                reader.nextName();
                final HttpStatus statusCode = HttpStatus.valueOf(reader.nextInt());
                reader.nextName();
                final int rawStatusCode = reader.nextInt();
                reader.nextName();
                final String statusText = reader.nextString();
                reader.nextName();
                final String body = reader.nextString();
                // Headers go through a HashMap, so the original header order is not kept.
                final Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
                reader.nextName();
                reader.beginObject();
                while(reader.hasNext()) {
                    String name = reader.nextName();
                    ArrayList<String> values = new ArrayList<>();
                    reader.beginArray();
                    while(reader.hasNext()) {
                        String value = reader.nextString();
                        values.add(value);
                    }
                    reader.endArray();
                    headers.put(name, values);
                }
                reader.endObject();
                reader.endObject();
                reader.close();

                final HttpHeaders httpHeaders = new HttpHeaders();
                for(String name : headers.keySet()) {
                    httpHeaders.put(name, headers.get(name));
                }

                // The replayed response holds everything in memory, which is why close() has
                // nothing to release.
                return new ClientHttpResponse() {
                    @Override
                    public HttpStatus getStatusCode() throws IOException {
                        return statusCode;
                    }

                    @Override
                    public int getRawStatusCode() throws IOException {
                        return rawStatusCode;
                    }

                    @Override
                    public String getStatusText() throws IOException {
                        return statusText;
                    }

                    @Override
                    public void close() {
                    }

                    @Override
                    public InputStream getBody() throws IOException {
                        // Each call returns a new stream, so the body can be read more than once.
                        return new ByteArrayInputStream(body.getBytes());
                    }

                    @Override
                    public HttpHeaders getHeaders() {
                        return httpHeaders;
                    }
                };
            }

            /**
             * Request bodies are still written to the real request, even though they do not affect
             * which tape is used.
             */
            @Override
            public OutputStream getBody() throws IOException {
                return realRequest.getBody();
            }

            @Override
            public HttpMethod getMethod() {
                return realRequest.getMethod();
            }

            @Override
            public URI getURI() {
                return realRequest.getURI();
            }

            @Override
            public HttpHeaders getHeaders() {
                return realRequest.getHeaders();
            }
        }

    }

    /**
     * Holds the template's original factory. It is set only when testing is on, and the mock uses
     * it to make real requests.
     */
    private ClientHttpRequestFactory realFactory;

    @Override
    public void setRestTemplate(RestTemplate restTemplate) {
        super.setRestTemplate(restTemplate);
        if (isTesting) {
            // The original factory must be saved before it is replaced, or the mock could not make
            // the recording calls.
            realFactory = restTemplate.getRequestFactory();
            restTemplate.setRequestFactory(new MockClientHttpRequestFactory());
        }
    }
}
