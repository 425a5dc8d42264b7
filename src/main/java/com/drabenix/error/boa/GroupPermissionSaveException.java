package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when the permissions of a group could not be saved.
 */
@SuppressWarnings("serial")
public class GroupPermissionSaveException extends TLException {

	public GroupPermissionSaveException(final Exception cause) {
		super("boa-group-00001", "The permissions of group {0} could not be saved.", cause);
	}
}
