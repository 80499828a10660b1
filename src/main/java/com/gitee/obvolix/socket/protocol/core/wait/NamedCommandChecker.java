/*
 * Lets a WaitLock wait end on a NamedCommand whose name equals the one given, and ignores every
 * other result by returning null.
 */
package com.gitee.obvolix.socket.protocol.core.wait;

import com.gitee.obvolix.socket.protocol.core.model.NamedCommand;
import com.gitee.obvolix.tools.wait.WaitLock;

/**
 * NamedCommand等待条件检查器.
 * 
 * 
 */
public class NamedCommandChecker implements WaitLock.Checker<NamedCommand> {

	private String name;

	public NamedCommandChecker(String name) {
		this.name = name;
	}

	@Override
	public NamedCommand check(Object result) {
		if (result instanceof NamedCommand) {
			NamedCommand target = (NamedCommand) result;
			// Names are compared with case-sensitive String.equals.
			if (target.getName().equals(name)) {
				return target;
			}
		}
		return null;
	}

}
