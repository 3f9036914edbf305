/*
 * Plays trades through the 54-slot window: moving items to one's own side by plain click,
 * shift-click or drag, accepting on slot 45, and the swap that follows. Clicks that touch the
 * other side or the divider are refused, as are number keys, double clicks and drops. Any change
 * to an offer clears acceptance. Closing the window or leaving the game ends the trade and gives
 * the items back. The test command opens a trade with a made-up partner who accepts at once, yet
 * the items still come back.
 */
package com.ixnedex;

import static com.ixnedex.StandIn.assertNotSaw;
import static com.ixnedex.StandIn.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J10, J11 and J14: the trade window, closing it, and the test trade. Raw slot 81 is the first
 * hotbar slot below the 54-slot window; the own side starts at 0, the other's side at 5.
 */
class TradeWindowIT {

	@TempDir
	Path folder;

	@Test
	void bothAcceptAndTheItemsChangeHands() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		// Alice picks the diamonds up and places them in slot 0, while Bob moves his emeralds with
		// one shift-click.
		server.run("give Alice DIAMOND 5", "give Bob EMERALD 3", "click Alice 81", "click Alice 0", "click Bob 81 shift");
		assertSaw(server.run("view Bob"), "[Bob]   0: EMERALD x3", "[Bob]   5: DIAMOND x5");
		server.run("click Alice 45");
		assertSaw(server.run("click Bob 45"), "[Alice] Trade with Bob completed!", "[Bob] Trade with Alice completed!");
		// Each inventory now holds only the other player's offer, in its first slot.
		assertEquals(List.of("[Alice] inventory", "[Alice]   0: EMERALD x3"), server.run("inv Alice"));
		assertEquals(List.of("[Bob] inventory", "[Bob]   0: DIAMOND x5"), server.run("inv Bob"));
	}

	@Test
	void onlyTheOwnSideTakesItems() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("give Alice DIAMOND 6", "give Alice DIRT 2", "click Alice 81");
		// The other's side, a divider and a spread that touches the other's side are refused.
		server.run("click Alice 5", "click Alice 4", "drag Alice 1 6");
		// Nothing moved: the six diamonds are still on the cursor and the dirt is in inventory
		// slot 1, which is raw slot 82.
		assertEquals(List.of("[Alice] inventory, cursor DIAMOND x6", "[Alice]   1: DIRT x2"), server.run("inv Alice"));
		// Number keys, double clicks and drops in the own inventory are refused too.
		server.run("click Alice 82 number 0", "click Alice 82 double", "click Alice 82 drop");
		assertSaw(server.run("inv Alice"), "[Alice]   1: DIRT x2");
		server.run("drag Alice 0 1 2");
		// Six diamonds spread over three of her own slots give 2 each, and Bob sees her slots 0 to
		// 2 as 5 to 7.
		assertSaw(server.run("view Bob"), "[Bob]   5: DIAMOND x2", "[Bob]   6: DIAMOND x2", "[Bob]   7: DIAMOND x2");
	}

	@Test
	void aChangedOfferClearsAcceptance() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("give Bob EMERALD 1", "click Alice 45", "click Bob 81 shift");
		// Bob's added emerald reset Alice's accept button, so Bob's own accept cannot finish the
		// trade.
		assertSaw(server.run("view Alice"), "[Alice]   45: EMERALD_BLOCK x1 \"Accept Trade\" [Click when you are happy with the offers]");
		assertNotSaw(server.run("click Bob 45"), "[Alice] Trade with Bob completed!");
	}

	@Test
	void whatDoesNotFitIsDroppedAtTheFeet() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		// 2304 dirt is 36 stacks of 64, which fills Bob's inventory so the diamonds have nowhere
		// to go.
		server.run("give Alice DIAMOND 5", "click Alice 81 shift", "give Bob DIRT 2304", "click Alice 45");
		assertSaw(server.run("click Bob 45"), "[world] DIAMOND x5 dropped at 0.0 64.0 0.0",
				"[Bob] Your inventory is full; the rest was dropped at your feet.");
	}

	@Test
	void closingTheWindowEndsTheTradeForBoth() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("give Alice DIAMOND 5", "give Bob EMERALD 3", "click Alice 81 shift", "click Bob 81 shift");
		// Both players get the end message, which names who closed the window.
		assertSaw(server.run("close Bob"), "[Alice] closed \"Trade with Bob\"", "[Alice] Trade ended: Bob closed the trade window",
				"[Bob] Trade ended: Bob closed the trade window");
		assertSaw(server.run("inv Alice"), "[Alice]   0: DIAMOND x5");
		assertSaw(server.run("inv Bob"), "[Bob]   0: EMERALD x3");
		// Ending the trade clears it for both players, so a new request goes through.
		assertSaw(server.run("Alice: /trade send Bob"), "[Alice] Trade request sent to Bob.");
	}

	@Test
	void leavingTheGameEndsTheTradeWithTheItemsReturned() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("give Alice DIAMOND 5", "click Alice 81 shift");
		assertSaw(server.run("quit Alice"), "[Bob] Trade ended: Alice left the game");
		server.run("join Alice");
		// Items offered when Alice left are back in her inventory after she rejoins.
		assertSaw(server.run("inv Alice"), "[Alice]   0: DIAMOND x5");
	}

	@Test
	void aTestTradeAcceptsForTheMadeUpPartner() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice op", "join Bob", "give Alice DIRT 3");
		assertSaw(server.run("Alice: /ixnedex Steve"), "[Alice] opened \"Trade with Steve\"", "[Alice] Started test trade with fake player: Steve");
		assertSaw(server.run("Alice: /ixnedex Sam"), "[Alice] You already have an active trade!");
		server.run("click Alice 81 shift");
		assertSaw(server.run("click Alice 45"), "[Alice] Fake player automatically accepted the trade!",
				"[Alice] Trade ended: One of the players went offline");
		assertSaw(server.run("inv Alice"), "[Alice]   0: DIRT x3");
		assertSaw(server.run("Bob: /ixnedex Steve"), "[Bob] You don't have permission to use this command!");
		assertSaw(server.run("Alice: /ixnedex"), "[Alice] Usage: /ixnedex <fakeName>");
		assertSaw(server.run("/ixnedex Steve"), "[Console] Only players can use this command!");
	}
}
