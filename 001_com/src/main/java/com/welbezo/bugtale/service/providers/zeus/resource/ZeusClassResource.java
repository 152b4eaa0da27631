/*
 * Declares the contract for a source of Java class resources: fetch a resource as text by
 * identifier and report where the resources come from.
 */
package com.welbezo.bugtale.service.providers.zeus.resource;

public abstract class ZeusClassResource {

    public abstract String retrieveStringResource(String resourceIdentifier, ResourceIdentifierType identifierType);

    public abstract String getSourceLocation();
}
