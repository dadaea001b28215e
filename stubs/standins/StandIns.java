package standins;

import java.io.IOException;

/**
 * Starts both stand-ins for tries: Riak's on port 8098 and the social networks' on port 8099.
 */
public class StandIns {

	public static void main(String[] arguments) throws IOException {
		RiakStandIn.start(8098);
		SocialNetworkStandIn.start(8099, "stubs/standins/users.properties");
		System.out.println("Stand-ins started");
	}
}
