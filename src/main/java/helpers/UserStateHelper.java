/*
 * Asks a social network which user an access token belongs to and turns the answer into a
 * UserState. The request runs inside a future on Riak's execution context. The token is
 * URL-encoded into an access_token query parameter of the network's user endpoint, and the id
 * field of the JSON body becomes the network user id.
 */
package helpers;

import akka.dispatch.Futures;

import com.fasterxml.jackson.databind.ObjectMapper;

import constants.SocialNetworks;

import entities.common.UserStateEntity;
import entities.interfaces.UserState;

import exceptions.ServiceException;

import identity.Token;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import riak.Riak;

import scala.concurrent.Future;

public class UserStateHelper {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	public static Future<UserState> constructUserStateFromSocialNetworkWithAccessToken(final String socialNetworkAccessToken, final SocialNetworks socialNetwork, final Token token) {
		return Futures.future(new Callable<UserState>() {
			@Override
			public UserState call() throws Exception {
				HttpURLConnection connection = (HttpURLConnection) new URL(socialNetwork.getUserEndpoint() + "?access_token=" + URLEncoder.encode(socialNetworkAccessToken, StandardCharsets.UTF_8)).openConnection();
				// Any status other than 200 fails the future with a ServiceException naming the
				// network and the caller's account id.
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new ServiceException(socialNetwork.name() + " refused the access token", token.getAccountId());
				}
				return new UserStateEntity(objectMapper.readTree(connection.getInputStream()).get("id").asText(), socialNetwork);
			}
		}, Riak.getExecutionContext());
	}
}
