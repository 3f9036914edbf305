// Stand-in for Cumulus's Form: a form that a Bedrock player answers.
package org.geysermc.cumulus.form;

public interface Form {

	// The stand-in console's answer: "first" or "second" for a button, "close", or the input's text.
	void answer(String answer);
}
