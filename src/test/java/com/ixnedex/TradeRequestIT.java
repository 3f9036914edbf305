/*
 * Exercises /trade requests from sending to answer: each form of the command, every refusal with
 * its message, the 1200-tick expiry, accepting, denying and the per-player toggle. Players joined
 * at set coordinates are far enough away to trip the 10-block distance check. A request must still
 * hold when it is accepted: the sender online, in range and not already trading. The toggle is
 * stored, so the last test restarts the server in the same folder to read it back.
 */
package com.ixnedex;

import static com.ixnedex.StandIn.assertNotSaw;
import static com.ixnedex.StandIn.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2 to J6: requests, expiry, accept, deny and the toggle. */
class TradeRequestIT {

	/**
	 * The clickable line a Java player gets after a request; each accepted form of the command
	 * must print exactly this line.
	 */
	private static final String BUTTONS = "[Bob] Click [ACCEPT](/trade accept) or [DENY](/trade deny) to respond.";

	@TempDir
	Path folder;

	@Test
	void eachFormOfTheCommandSendsARequest() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob");
		// A bare word that starts a player's name also sends, here the lower-case "bo" for Bob.
		// Each request is denied so that the next one is not refused as a duplicate.
		for (String command : List.of("send Bob", "request Bob", "bo")) {
			List<String> printed = server.run("Alice: /trade " + command);
			assertEquals(List.of("[Alice] Trade request sent to Bob.", "[Bob] Alice wants to trade with you!", BUTTONS), printed);
			server.run("Bob: /trade deny");
		}
	}

	@Test
	void requestsAreRefused() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob", "join Carl 0 64 50", "join Dan");
		assertSaw(server.run("/trade send Bob"), "[Console] Only players can do that.");
		assertSaw(server.run("Alice: /trade send"), "[Alice] Usage: /trade send <player>");
		assertSaw(server.run("Alice: /trade send Alice"), "[Alice] You cannot trade with yourself.");
		assertSaw(server.run("Alice: /trade send Zed"), "[Alice] That player is not online.");
		// Carl joined at 0 64 50, which is 50.0 blocks from Alice and beyond the 10.0 limit.
		assertSaw(server.run("Alice: /trade send Carl"), "[Alice] Carl is 50.0 blocks away; trade within 10.0 blocks.");
		server.run("Alice: /trade send Bob");
		assertSaw(server.run("Alice: /trade send Bob"), "[Alice] You already sent Bob a trade request.");
		server.run("Bob: /trade accept", "tick");
		// Once Alice and Bob are trading, both the sender and the target are checked for a running
		// trade.
		assertSaw(server.run("Alice: /trade send Dan"), "[Alice] You are already in a trade.");
		assertSaw(server.run("Dan: /trade send Bob"), "[Dan] Bob is already in a trade.");
		server.run("Dan: /trade toggle");
		// Carl is also 50 blocks from Dan, yet the toggle message comes back, so the toggle is
		// checked before the distance.
		assertSaw(server.run("Carl: /trade send Dan"), "[Carl] Dan does not accept trade requests.");
	}

	@Test
	void aRequestExpiresAfter1200Ticks() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob", "Alice: /trade send Bob");
		// The send line itself ran one tick, so 1 + 1198 = 1199 ticks pass quietly and the next
		// tick is the 1200th.
		assertEquals(List.of(), server.run("tick 1198"));
		assertEquals(List.of("[Alice] Your trade request to Bob expired.", "[Bob] The trade request from Alice expired."), server.run("tick"));
		// Expiry removes the request, so accepting finds nothing.
		assertSaw(server.run("Bob: /trade accept"), "[Bob] You have no pending trade request.");
	}

	@Test
	void acceptOpensBothWindowsOneTickLater() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob", "Alice: /trade send Bob");
		// The command's own line runs one tick, the tick the windows wait for.
		assertEquals(List.of("[Bob] You accepted the trade request from Alice.", "[Alice] opened \"Trade with Bob\"",
				"[Bob] opened \"Trade with Alice\"", "[Alice] Trading with Bob.", "[Bob] Trading with Alice."),
				server.run("Bob: /trade accept"));
	}

	@Test
	void acceptIsRefused() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob", "join Carl");
		assertSaw(server.run("Bob: /trade accept"), "[Bob] You have no pending trade request.");
		server.run("Alice: /trade send Bob", "quit Alice");
		// The request outlives the sender leaving; the refusal comes only when Bob tries to
		// accept.
		assertSaw(server.run("Bob: /trade accept"), "[Bob] The player who sent the request is no longer online.");
		// Alice comes back too far away.
		server.run("join Alice", "Alice: /trade send Bob", "quit Alice", "join Alice 0 64 40");
		assertSaw(server.run("Bob: /trade accept"), "[Bob] Alice is 40.0 blocks away; trade within 10.0 blocks.");
		// Alice is trading with Carl when Bob accepts.
		server.run("join Alice", "Alice: /trade send Bob", "Carl: /trade send Alice", "Alice: /trade accept", "tick");
		// A failed start still uses up the request, so the second accept finds none.
		assertSaw(server.run("Bob: /trade accept"), "[Bob] The trade cannot start: one of you is already trading.");
		assertSaw(server.run("Bob: /trade accept"), "[Bob] You have no pending trade request.");
	}

	@Test
	void denyAndDeclineTellBoth() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob");
		for (String word : List.of("deny", "decline")) {
			server.run("Alice: /trade send Bob");
			assertEquals(List.of("[Alice] Bob denied your trade request.", "[Bob] You denied the trade request from Alice."),
					server.run("Bob: /trade " + word));
		}
		// Both words remove the request, so one more answer finds none.
		assertSaw(server.run("Bob: /trade deny"), "[Bob] You have no pending trade request.");
	}

	@Test
	void theToggleRefusesRequestsAndOutlivesARestart() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob");
		assertSaw(server.run("Bob: /trade toggle"), "[Bob] Trade requests disabled.");
		// restart stops the server and starts a new one on the same folder, so the toggle is read
		// back from database.db.
		server = server.restart();
		server.run("join Alice", "join Bob");
		assertSaw(server.run("Alice: /trade send Bob"), "[Alice] Bob does not accept trade requests.");
		assertSaw(server.run("Bob: /trade toggle"), "[Bob] Trade requests enabled.");
		// Toggling again enables requests, so the refusal is gone.
		assertNotSaw(server.run("Alice: /trade send Bob"), "[Alice] Bob does not accept trade requests.");
	}
}
