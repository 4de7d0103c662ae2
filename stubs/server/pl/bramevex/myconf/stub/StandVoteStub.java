// A stand-in for the master server's stand vote service (/standvote/resources/vote?vote=...).
package pl.bramevex.myconf.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

/**
 * The vote is URL-safe Base64 of "<salt>,<congressId>;<exhibitionId>;<standId>[;<b2matchId>]"; the
 * salt is a 10-digit seed followed by a 4-digit check: the seed's digits from the units up weighted
 * 8,1,3,5,2,4,9,12,7,93 and summed. A well-formed vote with a right check is appended as a line
 * "<congressId>;<exhibitionId>;<standId>[;<b2matchId>]" to standvote/votes.txt in the data folder
 * and answered "ok"; any other is answered "invalid".
 */
class StandVoteStub implements StubServer.Service {
	static final int[] WEIGHTS = { 8, 1, 3, 5, 2, 4, 9, 12, 7, 93 };

	public byte[] answer(StubServer stub, HttpExchange ex, String path, String body) throws Exception {
		if (!path.equals("/standvote/resources/vote"))
			return null;
		String query = ex.getRequestURI().getRawQuery();
		String vote = null;
		try {
			vote = new String(Base64.getUrlDecoder().decode(query.substring(query.indexOf("vote=") + 5)),
					StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
		}
		if (vote == null || !vote.matches("[0-9]{14},[0-9]+;[0-9]+;[0-9]+(;[^;]+)?") || !checked(vote.substring(0, 14)))
			return "invalid".getBytes("UTF-8");
		File votes = new File(stub.dataDir, "standvote/votes.txt");
		synchronized (this) {
			votes.getParentFile().mkdirs();
			Files.write(votes.toPath(), (vote.substring(15) + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}
		return "ok".getBytes("UTF-8");
	}

	static boolean checked(String salt) {
		long seed = Long.parseLong(salt.substring(0, 10));
		int sum = 0;
		for (int i = 0; i < 10; i++, seed /= 10)
			sum += WEIGHTS[i] * (seed % 10);
		return sum == Integer.parseInt(salt.substring(10));
	}
}
