/*
 * Drives a server where Bob joins as a Bedrock player, and checks that he answers through forms
 * where a Java player would get chat lines. The request form's first button accepts and its second
 * denies. In the trade window, the Custom Amount slot opens an input form instead of a chat
 * prompt. Any answer that is not a usable amount, and closing the form, both lead back to the
 * trade window.
 */
package com.ixnedex;

import static com.ixnedex.StandIn.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16 and J17: Bedrock players answer forms through the stand-in Floodgate and Cumulus. */
class BedrockIT {

	/**
	 * The input form expected while Bob has $100 and nothing on offer. The loop below needs it
	 * unchanged every round, since a refused answer leaves the offer at $0.00.
	 */
	private static final String MONEY_FORM = "[Bob] form \"Add Money to Trade\": input \"Balance: $100.00  |  Current offer: $0.00\" "
			+ "placeholder \"Enter amount (0 = reset)\" default \"0\"";

	@TempDir
	Path folder;

	@Test
	void theRequestFormAcceptsOrDenies() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob bedrock");
		assertSaw(server.run("Alice: /trade send Bob"),
				"[Bob] form \"Trade Request\": Alice wants to trade with you! [first: ✔  Accept] [second: ✘  Deny]");
		assertEquals(List.of("[Alice] Bob denied your trade request.", "[Bob] You denied the trade request from Alice."), server.run("form Bob second"));
		server.run("Alice: /trade send Bob", "form Bob first");
		assertSaw(server.run("tick"), "[Bob] opened \"Trade with Alice\"");
	}

	@Test
	void theMoneyFormAndAPlainClickWorkForBedrockPlayers() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade("join Bob bedrock");
		// Bob's plain click on raw slot 81 moves his whole DIAMOND x4 into his offer, which Alice
		// sees at slot 5.
		server.run("money Bob 100", "give Bob DIAMOND 4", "give Alice DIRT 1", "click Bob 81", "click Alice 81");
		assertSaw(server.run("view Alice"), "[Alice]   5: DIAMOND x4");
		// A Java player's plain click picks the stack up instead.
		assertEquals(List.of("[Alice] inventory, cursor DIRT x1"), server.run("inv Alice"));

		// "lots" is no number, "-3" is negative and "500" is above Bob's $100 balance; each one
		// only reopens the trade window.
		for (String bad : List.of("lots", "-3", "500")) {
			assertSaw(server.run("click Bob 47", "click Bob 5"), MONEY_FORM);
			assertSaw(server.run("form Bob " + bad), "[Bob] opened \"Trade with Alice\"");
		}
		server.run("click Bob 47", "click Bob 5");
		assertSaw(server.run("form Bob close"), "[Bob] opened \"Trade with Alice\"");
		server.run("click Bob 47", "click Bob 5");
		assertSaw(server.run("form Bob 40"), "[Bob] Your money offer is now $40.00.");
		server.run("click Alice 45", "click Bob 45");
		assertSaw(server.run("inv Alice"), "[Alice]   0: DIAMOND x4");
		assertSaw(server.run("balance Alice"), "[Vault] Alice has $40.00");
	}
}
