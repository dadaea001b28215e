/*
 * Reads, writes and deletes JSON values over Riak's HTTP key interface at
 * /buckets/BUCKET/keys/KEY. The server address comes from the riak.url system property, read on
 * every call, and defaults to localhost port 8098. Every call blocks its thread, so the entities
 * run them inside futures on the global execution context given here.
 */
package riak;

import akka.dispatch.ExecutionContexts;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import scala.concurrent.ExecutionContext;

public class Riak {

	/**
	 * Jackson sees fields of any visibility and no getters or setters, so private fields are
	 * stored and a getter adds no property.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE).setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	public static ExecutionContext getExecutionContext() {
		return ExecutionContexts.global();
	}

	public static <T> T fetch(String bucket, String key, Class<T> valueClass) throws IOException {
		HttpURLConnection connection = open("GET", bucket, key);
		// Only 404 gives null; any other error status makes getInputStream throw IOException.
		if(connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			return null;
		}
		return objectMapper.readValue(connection.getInputStream(), valueClass);
	}

	public static void store(String bucket, String key, Object value) throws IOException {
		HttpURLConnection connection = open("PUT", bucket, key);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		objectMapper.writeValue(connection.getOutputStream(), value);
		// Reading the response completes the request and throws IOException on an error status.
		connection.getInputStream().close();
	}

	public static void delete(String bucket, String key) throws IOException {
		open("DELETE", bucket, key).getInputStream().close();
	}

	private static HttpURLConnection open(String method, String bucket, String key) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("riak.url", "http://localhost:8098") + "/buckets/" + bucket + "/keys/" + key).openConnection();
		connection.setRequestMethod(method);
		return connection;
	}
}
