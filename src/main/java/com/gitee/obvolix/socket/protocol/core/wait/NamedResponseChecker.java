/*
 * Lets a WaitLock wait end on a NamedResponse whose name equals the given name. Results of any
 * other type, or with any other name, yield null.
 */
package com.gitee.obvolix.socket.protocol.core.wait;

import com.gitee.obvolix.socket.protocol.core.model.NamedResponse;
import com.gitee.obvolix.tools.wait.WaitLock;

/**
 * NamedResponse等待条件检查器.
 * 
 * 
 */
public class NamedResponseChecker implements WaitLock.Checker<NamedResponse<?>> {

	private String name;

	public NamedResponseChecker(String name) {
		this.name = name;
	}

	@Override
	public NamedResponse<?> check(Object result) {
		// The instanceof test also rejects a null result.
		if (result instanceof NamedResponse) {
			NamedResponse<?> target = (NamedResponse<?>) result;
			if (target.getName().equals(name)) {
				return target;
			}
		}
		return null;
	}

}
