/*
 * Covers money offers: building an amount from the menu's fixed buttons or typing it in chat, the
 * refusals for too much money or a sum above the configured maximum, and what resets, closes or a
 * falling balance do to a running trade. Each test opens a fresh trade between Alice and Bob and
 * sets balances with the money line. Amounts are checked when they are entered and again when both
 * players accept, and a trade whose payment cannot be made stays open. Without an economy the
 * money button is gone, and item trades still finish.
 */
package com.ixnedex;

import static com.ixnedex.StandIn.assertNotSaw;
import static com.ixnedex.StandIn.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J12 and J13: money offers through the stand-in Vault. In the trade window 47 is the add-money
 * button and 49 the info item; in the money menu 0 to 4 add 1 to 10000, 5 is Custom Amount, 16
 * resets and 17 confirms.
 */
class MoneyIT {

	@TempDir
	Path folder;

	@Test
	void offersMadeInTheMenuAndInChatChangeHands() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		// Slot 2 adds 100 on each click, so Alice confirms $200, while Bob picks Custom Amount and
		// types $20.
		server.run("money Alice 1000", "money Bob 50", "click Alice 47", "click Alice 2", "click Alice 2", "click Alice 17");
		server.run("click Bob 47", "click Bob 5");
		// The typed answer first confirms the amount, then reopens the trade window.
		assertEquals(List.of("[Bob] Your money offer is now $20.00.", "[Bob] opened \"Trade with Alice\""), server.run("Bob: 20").subList(0, 2));
		assertSaw(server.run("view Alice"), "[Alice]   49: PAPER x1 \"Trade Information\" [Alice offers $200.00, Bob offers $20.00, , "
				+ "Alice has not accepted, Bob has not accepted]");
		// Reopening the menu starts from the $200 already offered; five clicks on slot 1 add 10
		// each, so Alice ends up offering $250.
		server.run("click Alice 47", "click Alice 1", "click Alice 1", "click Alice 1", "click Alice 1", "click Alice 1", "click Alice 17");
		server.run("click Alice 45", "click Bob 45");
		// Alice ends with 1000 - 250 + 20 = 770 and Bob with 50 - 20 + 250 = 280.
		assertSaw(server.run("balance Alice"), "[Vault] Alice has $770.00");
		assertSaw(server.run("balance Bob"), "[Vault] Bob has $280.00");
	}

	@Test
	void theMenuRefusesMoreThanTheBalanceOrTheMaximumAndResets() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("money Alice 150", "click Alice 47", "click Alice 2");
		// A second 100 would make 200, above the $150 balance, so the amount stays at 100.
		assertSaw(server.run("click Alice 2"), "[Alice] You don't have enough money. Balance: $150.00");
		server.run("money Alice 2000000", "click Alice 3");
		// The refused click left 100 and slot 3 adds 1000, so the confirm item reads $1,100.00.
		assertSaw(server.run("view Alice"), "[Alice]   17: EMERALD x1 \"Confirm\" [Current amount: $1,100.00, Your balance: $2,000,000.00]");
		server.edit("config.yml", "max-amount: 1000000", "max-amount: 5000");
		// Reload ends the running trade, so a new trade is opened before the lower maximum is
		// tried.
		server.run("/trade reload", "Alice: /trade send Bob", "Bob: /trade accept", "tick", "click Alice 47");
		// Slot 4 adds 10000, above the new 5000 limit.
		assertSaw(server.run("click Alice 4"), "[Alice] The most you can offer is $5,000.00.");
		server.run("click Alice 16");
		assertSaw(server.run("view Alice"), "[Alice]   17: EMERALD x1 \"Confirm\" [Current amount: $0.00, Your balance: $2,000,000.00]");
	}

	@Test
	void aResetInTheMenuClearsAcceptance() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("money Alice 500", "click Alice 47", "click Alice 2", "click Alice 17", "click Alice 45", "click Alice 47", "click Alice 16");
		// Alice had accepted with $100 on offer. Resetting in the menu, with no confirm, already
		// clears her acceptance, so Bob's accept cannot finish the trade.
		assertNotSaw(server.run("click Bob 45"), "[Alice] Trade with Bob completed!");
	}

	@Test
	void escapingTheMenuReopensTheTradeWindow() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("money Alice 100", "click Alice 47");
		// The first close only leaves the money menu; the second closes the trade window itself
		// and ends the trade.
		assertSaw(server.run("close Alice"), "[Alice] opened \"Trade with Bob\"");
		assertSaw(server.run("close Alice"), "[Bob] Trade ended: Alice closed the trade window");
	}

	@Test
	void aBalanceThatFellKeepsTheTradeOpen() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("money Alice 100", "click Alice 47", "click Alice 2", "click Alice 17", "money Alice 30", "click Alice 45");
		// The balance is checked again once both accept: $30 cannot cover the $100 offer, so the
		// trade stays open, Alice's acceptance is cleared and Bob receives nothing.
		assertSaw(server.run("click Bob 45"), "[Alice] You don't have enough money. Balance: $30.00");
		assertSaw(server.run("view Alice"), "[Alice]   45: EMERALD_BLOCK x1 \"Accept Trade\" [Click when you are happy with the offers]");
		assertSaw(server.run("balance Bob"), "[Vault] Bob has $0.00");
	}

	@Test
	void withoutEconomyThereIsNoMoneyButtonAndItemsStillTrade() throws Exception {
		// Runs once with no Vault plugin at all, and once with Vault present but money switched
		// off in config.yml and reloaded.
		tradeWithoutMoney(new StandIn(folder.resolve("without-vault"), "vault"));
		StandIn switchedOff = new StandIn(folder.resolve("switched-off"));
		switchedOff.edit("config.yml", "  enabled: true", "  enabled: false");
		switchedOff.run("/trade reload");
		tradeWithoutMoney(switchedOff);
	}

	private static void tradeWithoutMoney(StandIn server) {
		server.trade();
		server.run("give Alice DIAMOND 2", "click Alice 81 shift");
		assertTrue(server.run("view Alice").stream().noneMatch(line -> line.contains("Add Money")));
		// With no money button, a click on slot 47 does not stop the item trade from completing.
		server.run("click Alice 47", "click Alice 45");
		assertSaw(server.run("click Bob 45"), "[Bob] Trade with Alice completed!");
		assertSaw(server.run("inv Bob"), "[Bob]   0: DIAMOND x2");
		server.stop();
	}

	@Test
	void aChatAmountIsCheckedAndHiddenFromOthers() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("money Bob 2000000", "click Bob 47", "click Bob 5");
		// Each refused answer prints one line, to Bob only, and the next chat line is still read
		// as an amount.
		assertEquals(List.of("[Bob] That is not a number. Type an amount, or cancel."), server.run("Bob: lots"));
		assertEquals(List.of("[Bob] The amount cannot be negative."), server.run("Bob: -5"));
		// 3,000,000 fails the balance check; 1,500,000 is within the balance but above the
		// $1,000,000 maximum.
		assertEquals(List.of("[Bob] You only have $2,000,000.00."), server.run("Bob: 3000000"));
		assertEquals(List.of("[Bob] The most you can offer is $1,000,000.00."), server.run("Bob: 1500000"));
		assertEquals(List.of("[Bob] Custom amount cancelled.", "[Bob] opened \"Trade with Alice\""), server.run("Bob: cancel"));
		// After cancel, Bob's chat reaches other players again.
		assertSaw(server.run("Bob: hello"), "[Alice] <Bob> hello");
	}

	@Test
	void closingAfterAChatAmountEndsTheTrade() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		server.run("money Bob 50", "click Bob 47", "click Bob 5", "Bob: 20");
		// Once the amount is set the trade window is back, so closing it ends the trade as any
		// close would.
		assertSaw(server.run("close Bob"), "[Alice] Trade ended: Bob closed the trade window");
	}
}
