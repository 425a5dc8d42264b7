/*
 * Stands in for the database server's connector (client side of its protocol): the manager's
 * no-operation request, a liveness probe.
 */
package com.drabenix.connector.manager.client;

/**
 * No fields.
 */
public final class NOPRequest
{
}
