/*
 * Registers a social network sign-in from the command line (account id, network name, access
 * token, seconds until expiry, in that order) and prints the level3 account id, waiting at most 30
 * seconds.
 */
import constants.SocialNetworks;

import entities.common.Level3DNAAccountEntity;

import identity.Token;

import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import util.SocialNetworkService;

public class RegisterSocialNetworkExample {

	public static void main(String[] arguments) {
		try {
			Level3DNAAccountEntity level3Account = Await.result(SocialNetworkService.registerSocialNetwork(arguments[2], arguments[3], SocialNetworks.valueOf(arguments[1]), new Token(arguments[0])), Duration.create(30, TimeUnit.SECONDS));
			System.out.println("level3 account: " + level3Account.getLevel3DNAAccountId());
		} catch(Exception failure) {
			System.err.println("failed: " + failure);
			// Too few arguments or an unknown network name also end here, with status 1.
			System.exit(1);
		}
	}
}
