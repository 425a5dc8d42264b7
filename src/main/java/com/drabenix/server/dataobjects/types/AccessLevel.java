package com.drabenix.server.dataobjects.types;

/**
 * An access level of the server. The client names it only as a return type
 * (DataManagerStub.loadAccessLevel).
 */
public class AccessLevel
{
}
