package de.welreren.spooler.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.welreren.oms.invoker.service.security.HmacSignatureService;

/**
 * Signed tokens as the HTTP servlets read them (TokenService.tokenToParams): a token reads back, a
 * token whose data was changed or that another key signed is refused.
 */
public class TokenServiceTest {

	/**
	 * Each call builds its own signature service, so tokens made with one key can be checked
	 * against another.
	 */
	private static TokenService tokenService(String aKey) {
		HmacSignatureService signatures = new HmacSignatureService();
		signatures.setTokenKey(aKey);
		TokenService tokens = new TokenService();
		tokens.setSignatureService(signatures);
		return tokens;
	}

	private static Map<String, String> params(String aUser) {
		Map<String, String> params = new HashMap<>();
		params.put("user", aUser);
		params.put("jobID", "42");
		return params;
	}

	/**
	 * Refusal means IllegalArgumentException; any other exception fails the test as an error.
	 */
	private static void assertRefused(TokenService aService, String aToken) throws Exception {
		try {
			aService.tokenToParams(aToken);
			fail("token accepted: " + aToken);
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void signedTokenReadsBackAndTamperedTokensAreRefused() throws Exception {
		TokenService tokens = tokenService("server-key");
		String alice = tokens.paramsToToken(params("alice"));
		assertEquals("alice", tokens.tokenToParams(alice).get("user"));
		// A token without expiry is read back the same way.
		assertEquals("42", tokens.tokenToParams(tokens.paramsToNonExpirableToken(params("bob"))).get("jobID"));

		// header and data of one token with the signature of another
		String[] a = alice.split("\\.");
		// Tokens are three dot-separated parts; this one keeps alice's header and signature around
		// bob's data.
		String[] b = tokens.paramsToToken(params("bob")).split("\\.");
		assertRefused(tokens, a[0] + "." + b[1] + "." + a[2]);
		// A token whose signature part is missing is refused as well.
		assertRefused(tokens, a[0] + "." + a[1]);
		// the same data signed with another key
		assertRefused(tokens, tokenService("other-key").paramsToToken(params("alice")));
	}
}
