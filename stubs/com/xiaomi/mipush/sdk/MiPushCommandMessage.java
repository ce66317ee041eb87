// Stand-in for Xiaomi's push client SDK: a command result (here only the registration, whose
// argument is the registration id) handed to the app's receiver. It is a stand-in.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
	private final ArrayList<String> commandArguments = new ArrayList<String>();

	MiPushCommandMessage(String argument) {
		commandArguments.add(argument);
	}

	public List<String> getCommandArguments() {
		return commandArguments;
	}
}
